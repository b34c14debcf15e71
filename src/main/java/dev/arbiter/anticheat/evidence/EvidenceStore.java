/*
 * Keeps at most one open incident per player in memory under one lock, extending it on each raise
 * and writing it to the violation store at most every five seconds while it stays open. It is
 * written once more when it closes: after ten seconds without a flag, when its frame limit is
 * reached, or when everything is flushed. Each new incident asks for a player snapshot
 * asynchronously and attaches it only if that same incident is still open when the snapshot
 * arrives. Reads look at open incidents first, then a small access-ordered cache of recent
 * bundles, then the store. Share tokens are stored against incident ids and resolved back through
 * the same read path.
 */
package dev.arbiter.anticheat.evidence;

import dev.arbiter.anticheat.check.CheckInfo;
import dev.arbiter.anticheat.check.CheckResult;
import dev.arbiter.anticheat.profile.PlayerState;
import dev.arbiter.store.ViolationStore;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * Owns every open incident per player and persists them to the violation store; keeps a small
 * cache of recently served bundles.
 */
public final class EvidenceStore {

    /**
     * Measured from the incident's last flag and compared with a strict greater-than, so a gap of
     * exactly 10 000 ms still extends the incident.
     */
    public static final long CLOSE_AFTER_QUIET_MILLIS = 10_000L;
    private static final long PERSIST_INTERVAL_MILLIS = 5_000L;
    private static final int CACHE_CAPACITY = 16;

    /** Requests a snapshot of a player, delivered to the callback once taken. */
    public interface SnapshotTaker {
        void request(UUID player, Consumer<PlayerSnapshot> onTaken);
    }

    private final ViolationStore store;
    private final SnapshotTaker snapshots;
    private final Object lock = new Object();
    private final Map<UUID, Incident> open = new HashMap<>();
    private final Map<UUID, Long> lastPersist = new HashMap<>();
    /**
     * Access-ordered map: each get or put moves the entry to the end, and inserting a 17th entry
     * evicts the least recently used one.
     */
    private final Map<String, byte[]> served = new LinkedHashMap<>(CACHE_CAPACITY, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
            return size() > CACHE_CAPACITY;
        }
    };
    /**
     * The instance's start time in base 36 prefixes every id, so the sequence, which restarts at 1
     * with each instance, gives different ids for instances started in different milliseconds.
     */
    private final String run = Long.toString(System.currentTimeMillis(), 36);
    private final AtomicLong sequence = new AtomicLong();

    public EvidenceStore(ViolationStore store, SnapshotTaker snapshots) {
        this.store = store;
        this.snapshots = snapshots;
    }

    /** Opens or extends the player's incident, then returns its id. */
    public String noteRaise(PlayerState state, CheckInfo info, CheckResult result,
                            int streak, boolean announced, double required,
                            String action, double totalPoints,
                            double tps, long at) {
        synchronized (lock) {
            Incident incident = open.get(state.uuid());
            // Example: last flag at 1 000 and a raise at 11 001 gives a gap of 10 001, which is
            // over 10 000, so the old incident is persisted and a new one starts. A full incident
            // is rotated the same way, whatever the gap.
            if (incident != null
                    && (at - incident.lastFlagAt() > CLOSE_AFTER_QUIET_MILLIS || incident.full())) {
                persist(incident);
                open.remove(state.uuid());
                incident = null;
            }
            if (incident == null) {
                incident = new Incident(run + "-" + sequence.incrementAndGet(), state, at);
                open.put(state.uuid(), incident);
                // Dropping the throttle entry makes the new incident persist on this very raise.
                lastPersist.remove(state.uuid());
                // The id is captured so a snapshot that arrives late can be matched against it and
                // will not land on a later incident of the same player.
                String openedId = incident.id();
                snapshots.request(state.uuid(), taken -> attachSnapshot(state.uuid(), openedId, taken));
            }
            // Absorbing before the throttled persist means the first write already contains the
            // triggering flag.
            incident.absorb(state, info, result, streak, announced, required, action,
                    totalPoints, tps, at, store::lastKnownName);
            Long persisted = lastPersist.get(state.uuid());
            // Example: raises at 0, 3 000 and 5 000 ms write at 0 and at 5 000 only; the raise at
            // 3 000 reaches the store on a later write or on close.
            if (persisted == null || at - persisted >= PERSIST_INTERVAL_MILLIS) {
                persist(incident);
                lastPersist.put(state.uuid(), at);
            }
            return incident.id();
        }
    }

    private void attachSnapshot(UUID player, String incidentId, PlayerSnapshot taken) {
        // A null snapshot is ignored rather than clearing anything.
        if (taken == null) return;
        synchronized (lock) {
            Incident incident = open.get(player);
            // The player's incident may have closed and been replaced before the callback ran, so
            // the id must match as well as the player.
            if (incident != null && incident.id().equals(incidentId)) {
                incident.snapshot(taken);
            }
        }
    }

    /** Closes and persists incidents quiet past the threshold. */
    public void closeStale(long now) {
        synchronized (lock) {
            // The explicit iterator allows removing closed entries while walking the map.
            Iterator<Map.Entry<UUID, Incident>> it = open.entrySet().iterator();
            while (it.hasNext()) {
                Incident incident = it.next().getValue();
                if (now - incident.lastFlagAt() > CLOSE_AFTER_QUIET_MILLIS) {
                    persist(incident);
                    it.remove();
                }
            }
        }
    }

    /** Terminal flush of everything still open. */
    public void closeAll() {
        synchronized (lock) {
            for (Incident incident : open.values()) persist(incident);
            open.clear();
        }
    }

    // ----- sharing -----

    /** Mints (or returns the existing) token for an incident. */
    public String share(String incidentId) {
        synchronized (lock) {
            // Only incidents that bundle can find, whether open or persisted, can be shared; an
            // unknown id gives null.
            if (bundle(incidentId) == null) return null;
            // An existing token for the incident is returned instead of minting another.
            String existing = store.shareTokenFor(incidentId);
            if (existing != null) return existing;
            byte[] random = new byte[16];
            new SecureRandom().nextBytes(random);
            // 16 random bytes in URL-safe base64 without padding make a 22-character token, inside
            // the 32-character cap the readers enforce.
            String token = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
            store.saveShare(token, incidentId, System.currentTimeMillis());
            return token;
        }
    }

    /** The bundle behind a token, or null when unknown. */
    public byte[] sharedBundle(String token) {
        // Overlong or null tokens are rejected before any store lookup; the lock is taken only
        // inside bundle.
        if (token == null || token.length() > 32) return null;
        String id = store.sharedEvidenceId(token);
        return id == null ? null : bundle(id);
    }

    /** Header for a shared incident, when still readable. */
    public ViolationStore.IncidentRecord sharedHeader(String token) {
        if (token == null || token.length() > 32) return null;
        String id = store.sharedEvidenceId(token);
        if (id == null) return null;
        // An open incident's live header is preferred over whatever was last persisted for the
        // same id.
        synchronized (lock) {
            for (Incident incident : open.values()) {
                if (incident.id().equals(id)) return header(incident);
            }
        }
        return store.evidenceHeader(id);
    }

    // ----- reads -----

    /** The gzipped bundle of an incident, open or persisted. */
    public byte[] bundle(String id) {
        synchronized (lock) {
            for (Incident incident : open.values()) {
                // Open incidents are encoded afresh on every call and never cached, so the bytes
                // reflect the latest absorb.
                if (incident.id().equals(id)) return EvidenceCodec.gzippedJson(incident);
            }
            byte[] cached = served.get(id);
            if (cached != null) return cached;
            byte[] stored = store.evidenceBundle(id);
            // Only bundles that were found are cached; a miss queries the store again next time.
            if (stored != null) served.put(id, stored);
            return stored;
        }
    }

    /** Newest incidents first: open ones merged with persisted headers. */
    public List<ViolationStore.IncidentRecord> recent(long since, int limit) {
        synchronized (lock) {
            // Open headers go in first, so putIfAbsent keeps the live header when the store also
            // holds that id.
            Map<String, ViolationStore.IncidentRecord> byId = new LinkedHashMap<>();
            for (Incident incident : open.values()) {
                byId.put(incident.id(), header(incident));
            }
            for (ViolationStore.IncidentRecord record : store.recentEvidence(since, limit)) {
                byId.putIfAbsent(record.id(), record);
            }
            List<ViolationStore.IncidentRecord> out = new ArrayList<>(byId.values());
            // Sorted by end time, newest first, after merging; the limit is then applied to the
            // merged list, and the result may be a subList view.
            out.sort((a, b) -> Long.compare(b.endedMillis(), a.endedMillis()));
            return out.size() > limit ? out.subList(0, limit) : out;
        }
    }

    private void persist(Incident incident) {
        // Callers hold the lock. The cache is refreshed with the same bytes that were written, so
        // later reads of a closed incident skip the store.
        byte[] bundle = EvidenceCodec.gzippedJson(incident);
        store.saveEvidence(header(incident), bundle);
        served.put(incident.id(), bundle);
    }

    private static ViolationStore.IncidentRecord header(Incident incident) {
        // With no peaks the header gets an empty check id and zero confidence; the checks column
        // joins peak ids in first-seen order.
        Incident.CheckPeak strongest = incident.strongestPeak();
        return new ViolationStore.IncidentRecord(
                incident.id(),
                incident.uuid(),
                incident.name(),
                strongest == null ? "" : strongest.checkId(),
                String.join(",", incident.peaks().keySet()),
                incident.flags().size(),
                strongest == null ? 0 : strongest.confidence(),
                incident.announced(),
                incident.action(),
                incident.startedAt(),
                incident.lastFlagAt());
    }
}
