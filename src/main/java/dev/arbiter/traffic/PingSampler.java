package dev.arbiter.traffic;

import dev.arbiter.store.ViolationStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Records per-player ping. {@link #collect} gathers the current pings into
 * in-memory tallies; {@link #flush} hands the tallies to
 * {@link ViolationStore#recordPings}, keyed by the hour they fall in.
 *
 * <p>Non-positive pings and pings above {@value #MAX_PLAUSIBLE_MILLIS} ms are
 * not recorded.</p>
 */
public final class PingSampler {

    /** One hour; flushed tallies are stored under the start of their hour. */
    private static final long BUCKET_MILLIS = 3_600_000L;

    /** Above this a ping is a sentinel or a desync, never a connection. */
    private static final int MAX_PLAUSIBLE_MILLIS = 60_000;

    private final ViolationStore store;
    private final Supplier<String> serverId;
    private final Supplier<List<Reading>> readings;
    private final Supplier<Boolean> enabled;

    /** One observation of one player. */
    public record Reading(UUID uuid, int millis) { }

    /** A player's running tally since the last flush. */
    private record Tally(long samples, long totalMillis) {
        Tally plus(int millis) {
            return new Tally(samples + 1, totalMillis + millis);
        }
    }

    private final Map<UUID, Tally> pending = new ConcurrentHashMap<>();

    public PingSampler(ViolationStore store, Supplier<String> serverId,
                       Supplier<List<Reading>> readings, Supplier<Boolean> enabled) {
        this.store = store;
        this.serverId = serverId;
        this.readings = readings;
        this.enabled = enabled;
    }

    /** Folds the current pings into the running tallies. */
    public void collect() {
        // A null result from the supplier counts as disabled.
        if (!Boolean.TRUE.equals(enabled.get())) {
            return;
        }
        for (Reading r : readings.get()) {
            // Drops 0, negatives and anything above 60 000 ms.
            if (r.millis() <= 0 || r.millis() > MAX_PLAUSIBLE_MILLIS) {
                continue;
            }
            // compute is atomic per key, so concurrent collects do not lose samples.
            pending.compute(r.uuid(), (id, tally) -> tally == null
                    ? new Tally(1, r.millis()) : tally.plus(r.millis()));
        }
    }

    /** Writes the pending tallies and starts fresh ones. */
    public void flush() {
        // With nothing collected, the store is not called at all.
        if (pending.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        List<ViolationStore.PingSample> batch = new ArrayList<>();
        // Iterates a copy and removes per key. A reading collected after its key is removed starts
        // a fresh tally for the next flush.
        for (UUID id : new ArrayList<>(pending.keySet())) {
            Tally tally = pending.remove(id);
            if (tally != null) {
                batch.add(new ViolationStore.PingSample(
                        id, tally.samples(), tally.totalMillis()));
            }
        }
        // Floors to the hour, e.g. now = 7 500 000 gives bucket 7 200 000. The whole batch goes
        // under the flush time's hour, not the hour it was collected in.
        store.recordPings(serverId.get(), now - (now % BUCKET_MILLIS), batch);
    }
}
