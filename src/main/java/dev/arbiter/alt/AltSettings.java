package dev.arbiter.alt;

import dev.arbiter.net.IpRange;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * How the staff join-time alert is raised, read from {@code alts.*}.
 *
 * <p>{@code minimum} is counted in accounts that share an address with the joining player,
 * so with the default of 1 an alt is announced the moment one other account has been seen
 * on the same address. Raising it to 2 stays quiet until the second alt appears.
 */
public record AltSettings(
        boolean enabled,
        int minimum,
        long lookbackMillis,
        int maxListed,
        boolean maskAddresses,
        boolean console,
        List<IpRange> ignoredRanges,
        Set<String> ignoredPlayers
) {

    public static AltSettings defaults() {
        return new AltSettings(true, 1, 0L, 5, true, true, List.of(), Set.of());
    }

    /**
     * Without an alts section every value falls back to defaults(); minimum and max-listed are
     * clamped to at least 1.
     */
    public static AltSettings from(FileConfiguration config) {
        if (!config.isConfigurationSection("alts")) {
            return defaults();
        }
        // Negative days clamp to 0, which since() treats as no cutoff. Multiplying as long keeps
        // large values exact: 30 days is 2,592,000,000 ms, past the int range.
        long lookbackDays = Math.max(0, config.getInt("alts.lookback-days", 0));
        return new AltSettings(
                config.getBoolean("alts.enabled", true),
                Math.max(1, config.getInt("alts.minimum", 1)),
                lookbackDays * 86_400_000L,
                Math.max(1, config.getInt("alts.max-listed", 5)),
                config.getBoolean("alts.mask-addresses", true),
                config.getBoolean("alts.console", true),
                IpRange.parseAll(config.getStringList("alts.ignored-ips")),
                config.getStringList("alts.ignored-players").stream()
                        .map(name -> name.toLowerCase(Locale.ROOT))
                        .collect(Collectors.toUnmodifiableSet())
        );
    }

    /** The cutoff to hand the store as an epoch-millisecond timestamp; a lookback of 0 means no cutoff. */
    public long since(long now) {
        return lookbackMillis == 0 ? 0L : now - lookbackMillis;
    }

    public boolean ignores(String name) {
        // Lower-cased with Locale.ROOT to match how ignoredPlayers was built; a null name is never
        // ignored.
        return name != null && ignoredPlayers.contains(name.toLowerCase(Locale.ROOT));
    }
}
