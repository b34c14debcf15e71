package dev.arbiter.traffic;

import dev.arbiter.store.ViolationStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Summarises per-player ping rows into geographic regions. Pure and stateless.
 */
public final class PingDistribution {

    /** One region: a country, or a whole continent. */
    public record Region(String country, String continent, long players,
                         long samples, double medianMillis) { }

    private PingDistribution() { }

    /** Regions by country, slowest first. Unplaced players form their own group. */
    public static List<Region> byCountry(List<ViolationStore.PingPlayer> rows) {
        // A null country forms its own group, because LinkedHashMap accepts a null key.
        return group(rows, ViolationStore.PingPlayer::country, false);
    }

    /** Regions by continent, slowest first. Unplaced players are left out. */
    public static List<Region> byContinent(List<ViolationStore.PingPlayer> rows) {
        return group(rows, ViolationStore.PingPlayer::continent, true);
    }

    /** The median ping across every placed player. */
    public static Region overall(List<ViolationStore.PingPlayer> rows) {
        List<ViolationStore.PingPlayer> placed = new ArrayList<>();
        for (ViolationStore.PingPlayer row : rows) {
            // Players with no country are left out of the overall median.
            if (row.country() != null) placed.add(row);
        }
        return region(null, null, placed);
    }

    private static List<Region> group(List<ViolationStore.PingPlayer> rows,
                                      Function<ViolationStore.PingPlayer, String> key,
                                      boolean skipUnplaced) {
        Map<String, List<ViolationStore.PingPlayer>> grouped = new LinkedHashMap<>();
        for (ViolationStore.PingPlayer row : rows) {
            String k = key.apply(row);
            if (skipUnplaced && k == null) {
                continue;
            }
            grouped.computeIfAbsent(k, ignored -> new ArrayList<>()).add(row);
        }
        List<Region> out = new ArrayList<>(grouped.size());
        for (Map.Entry<String, List<ViolationStore.PingPlayer>> entry : grouped.entrySet()) {
            List<ViolationStore.PingPlayer> members = entry.getValue();
            // Members share the key, so the other label comes from the first member's row. By
            // continent (the grouping that skips unplaced rows) no country labels the region.
            out.add(region(skipUnplaced ? null : members.get(0).country(), members.get(0).continent(), members));
        }
        // Highest median comes first. Ties keep first-seen order because List.sort is stable.
        out.sort(Comparator.comparingDouble(Region::medianMillis).reversed());
        return out;
    }

    private static Region region(String country, String continent,
                                 List<ViolationStore.PingPlayer> members) {
        // This is the median of per-player means, so each player counts once whatever their sample
        // count.
        List<Double> means = new ArrayList<>(members.size());
        long samples = 0;
        for (ViolationStore.PingPlayer member : members) {
            means.add(member.meanMillis());
            samples += member.samples();
        }
        return new Region(country, continent, members.size(), samples, median(means));
    }

    /** The median — robust to a few wildly lagged players. */
    public static double median(Collection<Double> values) {
        if (values.isEmpty()) {
            // Empty input gives 0.0, e.g. overall() when no player has a country.
            return 0.0;
        }
        List<Double> sorted = new ArrayList<>(values);
        sorted.sort(null);
        int middle = sorted.size() / 2;
        // For example, [20, 40, 90] gives 40, and [20, 40, 90, 300] gives (40 + 90) / 2 = 65.
        return sorted.size() % 2 == 1
                ? sorted.get(middle)
                : (sorted.get(middle - 1) + sorted.get(middle)) / 2.0;
    }
}
