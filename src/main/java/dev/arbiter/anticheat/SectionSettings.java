/*
 * Adapts a Bukkit configuration section to CheckSettings; each getter reads the section with the
 * caller's fallback, or returns that fallback when the section is null, which AnticheatService
 * passes for absent check config.
 */
package dev.arbiter.anticheat;

import dev.arbiter.anticheat.check.CheckSettings;

import org.bukkit.configuration.ConfigurationSection;

/** Check settings read from a config section; a missing section yields every fallback. */
public record SectionSettings(ConfigurationSection section) implements CheckSettings {
    @Override public boolean getBoolean(String key, boolean fallback) { return section == null ? fallback : section.getBoolean(key, fallback); }
    @Override public int getInt(String key, int fallback) { return section == null ? fallback : section.getInt(key, fallback); }
    @Override public double getDouble(String key, double fallback) { return section == null ? fallback : section.getDouble(key, fallback); }
}
