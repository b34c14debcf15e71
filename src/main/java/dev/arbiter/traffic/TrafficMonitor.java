package dev.arbiter.traffic;

import dev.arbiter.store.ViolationStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Records player presence: join/leave/concurrency samples for the traffic
 * graph, and join/leave intervals for player sessions. Both are written to the
 * store.
 *
 * <p>Sessions of players still online are checkpointed on each sample.</p>
 */
public final class TrafficMonitor implements Listener {

    private final ViolationStore store;
    private final Supplier<String> serverId;
    private final IntSupplier onlineCount;
    private final long retentionMillis;

    private final AtomicInteger joins = new AtomicInteger();
    private final AtomicInteger leaves = new AtomicInteger();
    private final Map<UUID, Long> joinedAt = new ConcurrentHashMap<>();
    /**
     * Starts at 0, so the first sample always prunes.
     */
    private long lastPrune;

    public TrafficMonitor(ViolationStore store, Supplier<String> serverId,
                          IntSupplier onlineCount, long retentionMillis) {
        this.store = store;
        this.serverId = serverId;
        this.onlineCount = onlineCount;
        this.retentionMillis = retentionMillis;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        joins.incrementAndGet();
        long now = System.currentTimeMillis();
        UUID id = e.getPlayer().getUniqueId();
        joinedAt.put(id, now);
        // The session opens with both timestamps at join time. Later touchSession calls, keyed by
        // the join time, move its end.
        store.recordSession(id, e.getPlayer().getName(), serverId.get(), now, now);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        leaves.incrementAndGet();
        // A quit with no recorded join writes no session.
        Long joined = joinedAt.remove(e.getPlayer().getUniqueId());
        if (joined != null) {
            store.touchSession(e.getPlayer().getUniqueId(), joined, System.currentTimeMillis());
        }
    }

    /**
     * Records the concurrency/join/leave tally since the last sample and
     * checkpoints open sessions. At most once an hour it also prunes traffic
     * and ping data older than the retention window.
     */
    public void sample() {
        long now = System.currentTimeMillis();
        // getAndSet(0) reads and resets together, so each join and leave is counted in exactly one
        // sample.
        store.recordTraffic(serverId.get(), now, onlineCount.getAsInt(),
                joins.getAndSet(0), leaves.getAndSet(0));
        // Checkpoint open sessions so they stay current between samples.
        joinedAt.forEach((id, joined) -> store.touchSession(id, joined, now));
        // Prunes at most hourly, using one cutoff for both traffic and ping data.
        if (now - lastPrune > 3_600_000L) {
            lastPrune = now;
            store.pruneTraffic(now - retentionMillis);
            store.prunePings(now - retentionMillis);
        }
    }

    /** Checkpoints every open session at the current time. */
    public void flush() {
        long now = System.currentTimeMillis();
        // Unlike onQuit, entries stay in joinedAt, so later samples keep touching them.
        joinedAt.forEach((id, joined) -> store.touchSession(id, joined, now));
    }
}
