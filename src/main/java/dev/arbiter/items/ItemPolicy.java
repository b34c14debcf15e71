/*
 * Holds the item-check settings from the plugin config: switches for each check and for how
 * findings are handled, numeric limits, banned materials and exempt players. from reads the
 * "items" section, with fallbacks equal to defaults(). It normalises banned material names through
 * canonicalMaterial and ignored names to lower case, so later contains lookups match however the
 * names were written.
 */
package dev.arbiter.items;

import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.FileConfiguration;

public record ItemPolicy(
        boolean enabled,
        boolean scanEnderChest,
        boolean delete,
        boolean alertStaff,
        boolean console,
        boolean flagConflicting,
        boolean flagInapplicable,
        boolean flagOverVanillaMax,
        int maxEnchantmentLevel,
        int maxEnchantments,
        boolean flagOversizedStacks,
        int maxPotionLevel,
        int maxPotionEffects,
        int maxPotionSeconds,
        double maxAttributeAmount,
        Set<String> bannedMaterials,
        Set<String> ignoredPlayers) {

    public static ItemPolicy defaults() {
        // Arguments are positional in record component order and match the fallbacks used in from.
        return new ItemPolicy(true, true, false, true, true,
                true, true, false, 10, 12, true,
                10, 6, 3600,
                100.0, Set.of(), Set.of());
    }

    public static ItemPolicy from(FileConfiguration config) {
        // Without an items section everything falls back to defaults; with the section present,
        // each missing key falls back on its own.
        if (!config.isConfigurationSection("items")) {
            return defaults();
        }
        // The action setting is kept as a boolean: only "delete", in any case, enables deletion,
        // and any other value, including the default "report", means report only.
        return new ItemPolicy(
                config.getBoolean("items.enabled", true),
                config.getBoolean("items.scan-ender-chest", true),
                "delete".equalsIgnoreCase(config.getString("items.action", "report")),
                config.getBoolean("items.alert-staff", true),
                config.getBoolean("items.console", true),
                config.getBoolean("items.flag-conflicting-enchants", true),
                config.getBoolean("items.flag-inapplicable-enchants", true),
                config.getBoolean("items.flag-over-vanilla-max", false),
                config.getInt("items.max-enchant-level", 10),
                config.getInt("items.max-enchantments", 12),
                config.getBoolean("items.flag-oversized-stacks", true),
                config.getInt("items.max-potion-level", 10),
                config.getInt("items.max-potion-effects", 6),
                config.getInt("items.max-potion-duration", 3600),
                config.getDouble("items.max-attribute-amount", 100.0),
                config.getStringList("items.banned-materials").stream()
                        .map(ItemPolicy::canonicalMaterial)
                        .filter(name -> !name.isEmpty())
                        .collect(Collectors.toUnmodifiableSet()),
                config.getStringList("items.ignored-players").stream()
                        .map(name -> name.toLowerCase(Locale.ROOT))
                        .collect(Collectors.toUnmodifiableSet()));
    }

    public boolean ignores(String name) {
        // Null-safe and case-insensitive against the lower-cased set.
        return name != null && ignoredPlayers.contains(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Upper-cases, strips a leading namespace, collapses runs of whitespace, underscores and
     * hyphens into one underscore, and trims edge underscores, so " minecraft:diamond-sword "
     * becomes "DIAMOND_SWORD". A value made only of separators becomes empty, and from filters it
     * out.
     */
    public static String canonicalMaterial(String raw) {
        String cleaned = raw.trim().toUpperCase(Locale.ROOT);
        if (cleaned.startsWith("MINECRAFT:")) {
            cleaned = cleaned.substring("MINECRAFT:".length());
        }
        return cleaned.replaceAll("[\\s_-]+", "_").replaceAll("^_+|_+$", "");
    }
}
