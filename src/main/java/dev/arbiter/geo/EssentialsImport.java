package dev.arbiter.geo;

import dev.arbiter.store.ViolationStore;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * Brings in the player locations Essentials has already recorded, so a server
 * adding a country map does not start with it empty.
 *
 * <p>The parsing lives in {@link EssentialsUserdata}; this part decides whether
 * a set of addresses should place anyone.
 */
public final class EssentialsImport {

    /** Tiny servers tell you little about the network, and a server of one proves nothing. */
    private static final int SHARED_MINIMUM = 5;

    /**
     * The share of players one address must hold before it is treated as a
     * footprint rather than a coincidence. Two players sharing a household is
     * ordinary; a quarter of the userdata is not.
     */
    private static final double SHARED_FRACTION = 0.25;

    private final ViolationStore store;
    private final Supplier<CountryDatabase> database;
    private final Supplier<String> serverId;
    private final Supplier<Boolean> storeAddresses;

    public EssentialsImport(ViolationStore store, Supplier<CountryDatabase> database,
            Supplier<String> serverId, Supplier<Boolean> storeAddresses) {
        this.store = store;
        this.database = database;
        this.serverId = serverId;
        this.storeAddresses = storeAddresses;
    }

    public Result run(List<UserRecord> records) {
        // Counts every record with a non-blank address, including those later dropped for a
        // missing UUID or a non-public address, so the fraction is taken over all of them.
        String shared = sharedEgress(records);

        CountryDatabase countries = database.get();

        // Each record lands in exactly one counter, so seeded + known + unusable + behind equals
        // records.size().
        int seeded = 0, known = 0, unusable = 0, behind = 0;
        for (UserRecord record : records) {
            if (record.uuid() == null) {
                unusable++;
                continue;
            }
            InetAddress address = CountryDatabase.literalAddress(record.ip());
            if (address == null || !CountryDatabase.isPublic(address)) {
                unusable++;
                continue;
            }
            // This runs after the public-address filter, so a private address shared by many
            // players is counted as unusable, not behind. It compares the trimmed string because
            // sharedEgress keys its counts that way.
            if (shared != null && shared.equals(record.ip().trim())) {
                // One address for a large share of players points to a proxy, not real households.
                behind++;
                continue;
            }
            String country = countries.lookup(address);
            if (country == null) {
                unusable++;
                continue;
            }
            // The address is kept only when storing addresses is enabled.
            String ip = Boolean.TRUE.equals(storeAddresses.get()) ? address.getHostAddress() : null;
            // A true return counts as newly seeded and false as known; nothing else is counted
            // here.
            if (store.seedLocation(record.uuid(), record.name(), serverId.get(), ip, country,
                    Countries.continent(country), record.lastSeen())) {
                seeded++;
            } else {
                known++; // already placed
            }
        }
        return new Result(seeded, known, unusable, behind, shared);
    }

    /**
     * The address that stands in for many players, or {@code null} when no single
     * address does.
     *
     * <p>A proxy that is not forwarding client IPs reports one source address for
     * every player who connects through it, so those logins were placed in one
     * country — and a map that puts a whole playerbase in one country is worse
     * than one that shows nothing. Legitimate repeats are small and scattered; a
     * footprint covering a quarter of the userdata is not.
     */
    private static String sharedEgress(List<UserRecord> records) {
        Map<String, Integer> seen = new HashMap<>();
        int withAddress = 0;
        for (UserRecord record : records) {
            // Null and blank addresses are left out of both the tally and withAddress, so they do
            // not dilute the fraction.
            String ip = record.ip() == null ? "" : record.ip().trim();
            if (ip.isEmpty()) {
                continue;
            }
            withAddress++;
            seen.merge(ip, 1, Integer::sum);
        }
        String busiest = null;
        int most = 0;
        for (Map.Entry<String, Integer> entry : seen.entrySet()) {
            // Strict greater-than: on a tie, whichever address the HashMap yields first is kept.
            if (entry.getValue() > most) {
                most = entry.getValue();
                busiest = entry.getKey();
            }
        }
        // Both thresholds must be met. With 40 addressed records the bar is max(5, 10): a busiest
        // count of 9 returns null and 12 returns it. With 8 records a quarter is 2, so the floor
        // of 5 decides.
        if (most < SHARED_MINIMUM || most < withAddress * SHARED_FRACTION) {
            return null;
        }
        return busiest;
    }

    /** One player's record, read from an Essentials <em>{@code .yml}</em>. */
    public record UserRecord(UUID uuid, String name, String ip, long lastSeen) {
    }

    /**
     * sharedAddress is null when no address reached the thresholds in sharedEgress.
     */
    public record Result(int seeded, int known, int unusable, int behindOneAddress, String sharedAddress) {
    }

    /** The line the console shows after an import. */
    public static String describe(Result result) {
        StringBuilder sb = new StringBuilder()
                .append("Imported ").append(result.seeded()).append(" player locations from Essentials");
        if (result.known() > 0) {
            sb.append(" (").append(result.known()).append(" already known)");
        }
        // The skip clause depends on sharedAddress being set, not on behindOneAddress being above
        // zero.
        if (result.sharedAddress() != null) {
            sb.append("; skipped ").append(result.behindOneAddress())
                    .append(" players all recorded on one address, which is what a proxy that is not")
                    .append(" forwarding player IPs looks like — those cannot be placed");
        }
        if (result.unusable() > 0) {
            sb.append("; ").append(result.unusable()).append(" had no usable address");
        }
        return sb.append('.').toString();
    }
}
