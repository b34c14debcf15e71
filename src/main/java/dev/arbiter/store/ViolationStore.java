package dev.arbiter.store;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Persistent point store.
 */
public interface ViolationStore extends AutoCloseable {

    // --- Points ---

    PlayerRecord load(UUID uuid, PointScope scope, long now);

    /**
     * The record is saved under the given scope's table, so load and save must be called with the
     * same scope.
     */
    void save(PlayerRecord record, PointScope scope);

    /** One logged moderation decision. */
    record AuditEntry(UUID uuid, String name, String message, String action,
                      long durationSeconds, double score, double totalPoints, String category,
                      long timestamp, String evidence) {}

    /**
     * A chat message. {@code flagged} reports what the detectors said; {@code action}
     * reports what was actually done.
     */
    record ChatEntry(UUID uuid, String name, String server, String message,
                     long timestamp, boolean flagged, String action,
                     double score, double totalPoints, String category, String source,
                     String language, boolean hidden) {}

    /** A persisted incident header, with its start and end times. */
    record IncidentRecord(String id, UUID uuid, String name, String checkId, String checkIds,
                          int flagCount, double peakConfidence, boolean announced, String action,
                          long startedMillis, long endedMillis) {}

    /**
     * Appends one decision to the audit log.
     */
    void logDecision(AuditEntry entry);

    /** Audit history for a player, at most {@code limit} entries. */
    List<AuditEntry> history(UUID uuid, int limit);

    /** Recent decisions server-wide, at most {@code limit} entries. */
    List<AuditEntry> recentDecisions(long since, int limit);

    long countDecisions(long since);

    // --- Progressive ladder ---

    /** True once this player has ever been warned. */
    boolean hasBeenWarned(UUID uuid);

    /** Actions of one kind logged under {@code category}, since {@code since}. */
    long countActions(String action, String category, long since);

    /** Wipe one player's stored data. */
    void clear(UUID uuid);

    // Incident evidence bundles.

    /** Store a bundle together with its incident header. */
    void saveEvidence(IncidentRecord incident, byte[] bundle);

    /**
     * Returns the raw bundle bytes stored for an incident id.
     */
    byte[] evidenceBundle(String id);

    /** Store a share token for an evidence bundle. */
    void saveShare(String token, String evidenceId, long created);

    /** The existing share token for an incident. */
    String shareTokenFor(String evidenceId);

    /** The incident a share token points to. */
    String sharedEvidenceId(String token);

    /**
     * Returns incident headers since a time, at most limit of them.
     */
    List<IncidentRecord> recentEvidence(long since, int limit);

    /** The header for one incident without its bundle. */
    IncidentRecord evidenceHeader(String id);

    /** Append a chat message to the log. */
    void logChat(ChatEntry entry);

    /** Chat log, optionally for a single server. */
    List<ChatEntry> recentChat(String server, long since, int limit);

    /** Chat messages since {@code since}, optionally for a single server. */
    long countChat(String server, long since);

    /** A player's own chat across every server. */
    List<ChatEntry> playerChat(UUID uuid, int limit);

    // --- Player analytics ---

    /** One player's chat activity. */
    record PlayerSummary(UUID uuid, String name, long messages, long flags,
                         double points, long lastSeen, long servers) {}

    /**
     * Players seen since {@code since}.
     *
     * @param server one server, or {@code null} for every server
     */
    List<PlayerSummary> listPlayers(String server, long since, int limit);

    /** Distinct players seen since {@code since}. */
    long countPlayers(String server, long since);

    List<String> servers();

    /**
     * Move every row that named {@code oldName} to {@code newName}.
     *
     * @return the number of rows rewritten
     */
    int renameServer(String oldName, String newName);

    // --- Dashboard analytics ---

    /** Raw totals over a window. */
    record Totals(long messages, long flagged, long players) {}

    /** A count grouped by a category or action name. */
    record CategoryCount(String category, long count) {}

    /** Activity grouped by server. */
    record ServerCount(String server, long messages, long flags) {}

    /** One bucket of the activity timeline. */
    record TimeBucket(long bucket, long messages, long flags) {}

    Totals totals(String server, long since);

    List<CategoryCount> categoryTotals(String server, long since);

    /** What was done, grouped by the action taken. */
    List<CategoryCount> actionTotals(String server, long since);

    /** Activity per server. */
    List<ServerCount> serverTotals(long since);

    /**
     * Activity since an instant, bucketed.
     *
     * @param server  one server, or {@code null} for every server
     * @param bucketMillis the bucket width
     */
    List<TimeBucket> timeline(String server, long since, long bucketMillis, long zoneOffsetMillis);

    List<PlayerSummary> topOffenders(String server, int limit);

    /** What one player was flagged for, by category. */
    List<CategoryCount> categoryBreakdown(UUID uuid);

    /** One player's activity over time, bucketed. */
    List<TimeBucket> playerTimeline(UUID uuid, long since, long bucketMillis, long zoneOffsetMillis);

    /** What was done to one player, by action. */
    List<CategoryCount> playerActionBreakdown(UUID uuid);

    // --- Playtime ---

    /** A period the player was on a server. */
    record Session(String server, long joined, long ended) {}

    /** Time played within one bucket. */
    record PlaySpan(long bucket, long seconds) {}

    /** Headline playtime numbers, including how many players were new or returning. */
    record PlaytimeStats(long sessions, long players, long totalSeconds,
                         long newPlayers, long returningPlayers) {}

    /** The cohorts retention is measured from. */
    record Retention(long dayCohort, long dayReturned, long weekCohort, long weekReturned,
                     long monthCohort, long monthReturned) {}

    /** A player and what they played. */
    record PlaytimeLeader(UUID uuid, String name, long seconds, long sessions) {}

    void recordSession(UUID uuid, String name, String server, long joined, long ended);

    /** Stamp an open session. */
    void touchSession(UUID uuid, long joined, long now);

    long totalPlaytimeSeconds(UUID uuid);

    List<Session> recentSessions(UUID uuid, int limit);

    List<PlaySpan> playtimeByDay(UUID uuid, long since, long zoneOffsetMillis);

    PlaytimeStats playtimeStats(String server, long since);

    Retention retention(String server, long since, long now);

    List<PlaytimeLeader> topPlaytime(String server, long since, int limit);

    // --- Bans ---

    void recordBan(UUID uuid, String name, long expires, String reason);

    boolean isBanned(UUID uuid);

    void removeBan(UUID uuid);

    /** Wipe every stored point. Returns how many records were cleared. */
    int resetAllPoints();

    // --- Network presence ---

    /** The last head count a server reported, and when. */
    record ServerOnline(String server, int players, long lastSeen) {}

    /** Head count for one server in one bucket. */
    record TrafficPoint(long bucket, int players, long joins, long leaves) {}

    /**
     * Stores one row of counts for a server in one time bucket.
     */
    void recordTraffic(String server, long bucket, int players, int joins, int leaves);

    List<ServerOnline> onlineNow(long since);

    List<TrafficPoint> trafficHistory(String server, long since, long bucketMillis, long zoneOffsetMillis);

    /** Forget the traffic rows older than {@code before}. */
    int pruneTraffic(long before);

    // --- Logins and addresses ---

    /** Remember what a join told us about a player. */
    void recordLogin(UUID uuid, String name, String server, String ip,
                     String country, String continent, long now);

    /**
     * Record a location for a player from a known address.
     *
     * @return whether a row was written
     */
    boolean seedLocation(UUID uuid, String name, String server, String ip,
                         String country, String continent, long lastSeen);

    String lastKnownName(UUID uuid);

    /** The networks a player has been seen on. */
    List<String> networksOf(UUID uuid);

    /** A player seen on a shared network, with the address and when. */
    record SharedAddress(UUID uuid, String name, String ip, long lastSeen) {}

    /** Players seen on any of those networks, other than {@code exclude}. */
    List<SharedAddress> playersOnNetworks(Collection<String> networks, UUID exclude,
                                          long since, int limit);

    /** A punishment applied to a whole network. */
    record NetworkPunishment(String network, String type, long expires, String reason,
                             long issued, String source, String actor) {

        /**
         * These are the type strings for network mutes and network bans.
         */
        public static final String MUTE = "MUTE";
        public static final String BAN = "BAN";

        /** An expiry of 0 or less means never. */
        public boolean permanent() {
            // For example, an expiry of 0 or of -1 never lapses.
            return expires <= 0;
        }

        public boolean live(long now) {
            // Expiry is exclusive, so at now equal to expires the punishment is no longer live.
            // Both values are in milliseconds.
            return permanent() || expires > now;
        }

        /** Seconds left before it lapses; 0 for a permanent one. */
        public long remainingSeconds(long now) {
            // The result is rounded down. For example, expires of now plus 90,500 ms gives 90
            // seconds, and a past expiry gives 0.
            return permanent() ? 0 : Math.max(0, (expires - now) / 1000L);
        }
    }

    void recordNetworkPunishment(NetworkPunishment punishment);

    /** The network's punishment of this type, if one is stored. */
    NetworkPunishment networkPunishment(String network, String type);

    boolean clearNetworkPunishment(String network, String type);

    /**
     * An item removed from a player, with what is needed to judge it and hand it
     * back: slot, material, amount, source and serialized item data.
     */
    record DeletedItem(long id, UUID uuid, String name, String server, String source,
                       int slot, String material, int amount, String reason,
                       String itemData, long timestamp, boolean reverted, long queuedAt) {

        public ItemState state() {
            // Reverted takes precedence over queuedAt. A queuedAt of 0 or less means the item is
            // not queued.
            if (reverted) return ItemState.RETURNED;
            return queuedAt > 0 ? ItemState.QUEUED : ItemState.REMOVED;
        }
    }

    /** Where an item sits. Decided entirely by the two columns on the row. */
    enum ItemState {
        /** Deleted, nothing more to do. */
        REMOVED,
        /** Marked for return. */
        QUEUED,
        /** Already returned. */
        RETURNED;

        public static ItemState parse(String name) {
            // Matching ignores case. A null or unknown name gives null, whereas RegionFilter.parse
            // falls back to ALL.
            for (ItemState state : values()) if (state.name().equalsIgnoreCase(name)) return state;
            return null;
        }
    }

    /** A window, a state and a scope (server / source) for listing deleted items. */
    record ItemFilter(long since, ItemState state, String search, String server, String source) {

        /**
         * Returns a copy in which only the state changes, keeping the same window and scope.
         */
        public ItemFilter inState(ItemState replacement) {
            return new ItemFilter(since, replacement, search, server, source);
        }
    }

    long recordDeletedItem(DeletedItem item);

    List<DeletedItem> deletedItems(ItemFilter filter, int limit);

    long countDeletedItems(ItemFilter filter);

    /** For each state, how many items sit in it. */
    Map<ItemState, Long> itemStateCounts(ItemFilter filter);

    DeletedItem deletedItem(long id);

    boolean markItemReverted(long id);

    boolean queueItemReturn(long id, long now);

    boolean cancelItemReturn(long id);

    /** A player's items queued for return. */
    List<DeletedItem> queuedReturns(UUID uuid);

    int purgeDeletedItems();

    // --- Network geography ---

    /** Distinct players in one country and continent. */
    record RegionCount(String country, String continent, long players) {}

    /** Which players feed a region chart. */
    enum RegionFilter {
        /**
         * ALL is what parse returns for null or unknown names.
         */
        ALL,
        ACTIVE,
        INACTIVE,
        ONLINE,
        NEW,
        RETURNING,
        FLAGGED;

        /** Null and unknown names read as the whole network. */
        public static RegionFilter parse(String name) {
            if (name == null) return ALL;
            for (RegionFilter f : values()) {
                // The name is trimmed before matching, so " active " reads as ACTIVE.
                if (f.name().equalsIgnoreCase(name.trim())) return f;
            }
            return ALL;
        }
    }

    /**
     * Distinct players per region over one period.
     *
     * @param filter which of the period's players to count — see {@link RegionFilter}
     */
    List<RegionCount> regionDistribution(String server, RegionFilter filter, long since, long freshAfter);

    /** Forget the addresses older than {@code before}. */
    int pruneAddresses(long before);

    // --- Latency ---

    /** One player's ping samples in a bucket, stored as a count and a total. */
    record PingSample(UUID uuid, long samples, long totalMillis) {}

    /** A player's region and mean ping. */
    record PingPlayer(UUID uuid, String country, String continent, long samples, double meanMillis) {}

    /**
     * Each sample holds a count and a total rather than single pings.
     */
    void recordPings(String server, long bucket, List<PingSample> samples);

    /**
     * The mean ping is the total divided by the samples. For example, 3 samples totalling 150 ms
     * give a mean of 50 ms.
     */
    List<PingPlayer> pingPlayers(String server, long since);

    /** Forget the ping buckets older than {@code before}. */
    int prunePings(long before);

    /**
     * This override drops the checked exception of AutoCloseable.close, so try-with-resources
     * needs no catch.
     */
    @Override
    void close();
}
