package dev.arbiter.anticheat.profile;

import dev.arbiter.anticheat.buffer.Ring;
import dev.arbiter.anticheat.math.Vec3;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Snapshots of every nearby entity, so collision checks and
 * movement predictions are judged against where things are.
 *
 * <p>Each entity keeps a short, timestamped history, which allows checks
 * to apply a latency and temporal tolerance window.
 */
public final class EntityTracker {

    /**
     * How many past positions to retain per entity; player entities get
     * a deeper history in {@link #admit}.
     */
    private static final int POSITION_HISTORY = 20;

    /** Deeper history for players. */
    private static final int PLAYER_HISTORY = 256;

    /** Hard cap on tracked entities, a guard against unbounded memory growth. */
    private static final int MAXIMUM_ENTITIES = 512;

    /**
     * A non-immobile entity unseen for this many ticks is treated as stale
     * and may be evicted.
     */
    private static final int STALE_TICKS = 120;

    /** Fallback bounding box for entities with unknown dimensions. */
    private static final double DEFAULT_WIDTH = 0.6;
    /**
     * Used for ids that are not tracked, and for tracked ids until dimensions() sets a size.
     */
    private static final double DEFAULT_HEIGHT = 1.8;

    /**
     * yaw and pitch are NaN until some packet has carried a rotation for this entity.
     */
    public record EntitySample(long atMillis, double x, double y, double z, float yaw, float pitch) {
        public Vec3 position() {
            return new Vec3(x, y, z);
        }
    }

    /**
     * Keyed by entity id and held to MAXIMUM_ENTITIES slots by admit().
     */
    private final Map<Integer, TrackedEntity> entities = new ConcurrentHashMap<>();

    /**
     * Tick counter used to judge staleness; advanced by {@link #tick()} and
     * stamped onto an entity by {@link #record}.
     */
    private volatile long now;

    /** Advance one tick. */
    public void tick() {
        // Staleness is counted in these ticks, while samples carry wall-clock milliseconds
        // separately.
        now += 1;
    }

    /**
     * Register an entity so relative-move packets can be applied against
     * a known base. An {@code immobile} entity is never aged out. A non-null
     * {@code playerUuid} marks a real player and deepens its history.
     */
    public void spawn(int entityId, Vec3 initialPosition, boolean immobile, UUID playerUuid) {
        // When admit() finds no room, the spawn is dropped without notice.
        boolean player = playerUuid != null;
        TrackedEntity tracked = admit(entityId, player);
        if (tracked == null) {
            return;
        }
        tracked.immobile = immobile;
        tracked.playerUuid = playerUuid;
        // A fresh slot carries NaN rotations into its first sample.
        record(tracked, initialPosition.x(), initialPosition.y(), initialPosition.z(), tracked.lastYaw, tracked.lastPitch);
    }

    /** The tracked player's UUID, or null when the entity is unknown or not a player. */
    public UUID playerUuid(int entityId) {
        TrackedEntity tracked = entities.get(entityId);
        return tracked == null ? null : tracked.playerUuid;
    }

    /** Absolute position, and look where the packet carries one. */
    public void absolute(int entityId, Vec3 position) {
        absolute(entityId, position, Float.NaN, Float.NaN);
    }

    public void absolute(int entityId, Vec3 position, float yaw, float pitch) {
        // Unlike relative updates, an absolute update creates a slot for an unseen id, at the
        // shallow non-player depth.
        TrackedEntity tracked = admit(entityId, false);
        if (tracked == null) {
            return;
        }
        record(tracked, position.x(), position.y(), position.z(), pick(yaw, tracked.lastYaw), pick(pitch, tracked.lastPitch));
    }

    /**
     * Find or create the slot for an entity, evicting a stale mobile one when
     * full. Returns null when the cap is reached and nothing can be evicted.
     */
    private TrackedEntity admit(int entityId, boolean player) {
        // Eviction runs only for a new id once the cap is reached; updates to existing ids always
        // go ahead.
        if (entities.size() >= MAXIMUM_ENTITIES && !entities.containsKey(entityId)) {
            Integer evictable = null;
            // Takes the first stale mobile entry in map iteration order, not the stalest one.
            for (Map.Entry<Integer, TrackedEntity> entry : entities.entrySet()) {
                TrackedEntity candidate = entry.getValue();
                if (!candidate.immobile && now - candidate.lastSeenTick > STALE_TICKS) {
                    evictable = entry.getKey();
                    break;
                }
            }
            if (evictable == null) {
                return null;
            }
            entities.remove(evictable);
        }
        // An existing slot keeps its capacity here; only the player branch below can widen it.
        TrackedEntity tracked = entities.computeIfAbsent(entityId, key -> new TrackedEntity(player ? PLAYER_HISTORY : POSITION_HISTORY));
        // A slot may already exist from an earlier absolute update,
        // so deepen it as soon as it turns out to be a player.
        if (player && tracked.history.capacity() < PLAYER_HISTORY) {
            tracked.deepen(PLAYER_HISTORY);
        }
        return tracked;
    }

    /** Relative deltas, applied against the last known absolute position. */
    public void relative(int entityId, double dx, double dy, double dz) {
        relative(entityId, dx, dy, dz, Float.NaN, Float.NaN);
    }

    public void relative(int entityId, double dx, double dy, double dz, float yaw, float pitch) {
        // Deltas need a base, so unknown ids and empty histories are ignored and no slot is
        // created.
        TrackedEntity tracked = entities.get(entityId);
        if (tracked == null) {
            return;
        }
        EntitySample last = tracked.history.last();
        if (last == null) {
            return;
        }
        record(tracked, last.x() + dx, last.y() + dy, last.z() + dz, pick(yaw, tracked.lastYaw), pick(pitch, tracked.lastPitch));
    }

    /** Look-only update: no movement, but carry the new rotation forward. */
    public void look(int entityId, float yaw, float pitch) {
        TrackedEntity tracked = entities.get(entityId);
        if (tracked == null) {
            return;
        }
        EntitySample last = tracked.history.last();
        if (last == null) {
            return;
        }
        record(tracked, last.x(), last.y(), last.z(), pick(yaw, tracked.lastYaw), pick(pitch, tracked.lastPitch));
    }

    /**
     * Teleport update. {@code relative*} flags select whether the
     * corresponding coordinate is an offset from the last absolute one.
     */
    public void teleport(int entityId, Vec3 position, boolean relativeX, boolean relativeY, boolean relativeZ) {
        teleport(entityId, position, relativeX, relativeY, relativeZ, Float.NaN, Float.NaN);
    }

    public void teleport(int entityId, Vec3 position, boolean relativeX, boolean relativeY, boolean relativeZ,
            float yaw, float pitch) {
        // With no relative axis this is an absolute update, which may create the slot.
        if (!relativeX && !relativeY && !relativeZ) {
            absolute(entityId, position, yaw, pitch);
            return;
        }
        TrackedEntity tracked = entities.get(entityId);
        EntitySample last = tracked == null ? null : tracked.history.last();
        if (last == null) {
            // A relative move from a base we never saw cannot be reconstructed; drop the entity.
            forget(entityId);
            return;
        }
        // Each axis is resolved separately, so relative Y with absolute X and Z works.
        double x = relativeX ? last.x() + position.x() : position.x();
        double y = relativeY ? last.y() + position.y() : position.y();
        double z = relativeZ ? last.z() + position.z() : position.z();
        record(tracked, x, y, z, pick(yaw, tracked.lastYaw), pick(pitch, tracked.lastPitch));
    }

    /** Use the freshly-reported rotation when present, else carry the last known one. */
    private static float pick(float fromPacket, float carried) {
        // NaN stands for a rotation the packet did not carry.
        return Float.isNaN(fromPacket) ? carried : fromPacket;
    }

    /**
     * Every update, including look-only ones, refreshes lastSeenTick and so postpones staleness.
     */
    private void record(TrackedEntity tracked, double x, double y, double z, float yaw, float pitch) {
        tracked.lastYaw = yaw;
        tracked.lastPitch = pitch;
        tracked.history.add(new EntitySample(System.currentTimeMillis(), x, y, z, yaw, pitch));
        tracked.lastSeenTick = now;
    }

    public void dimensions(int entityId, double width, double height) {
        TrackedEntity tracked = entities.get(entityId);
        if (tracked != null) {
            tracked.width = width;
            tracked.height = height;
        }
    }

    public void forget(int entityId) {
        entities.remove(entityId);
    }

    /**
     * Positions an entity could plausibly occupy, taken from its recent
     * history over a window widened by the given lag.
     */
    public List<Vec3> plausiblePositions(int entityId, int lagTicks) {
        TrackedEntity tracked = entities.get(entityId);
        // Immobile entities are never stale, however long it has been since their last update.
        if (tracked == null || !tracked.immobile && now - tracked.lastSeenTick > STALE_TICKS) {
            // Unknown, or a mobile entity that has gone quiet: no safe position to use.
            return List.of();
        }
        // Two ticks beyond the lag, at least 1 and at most 20: lag 3 reads 5 samples, and lag 40
        // still reads only 20, even from a 256-deep player history.
        int window = Math.min(POSITION_HISTORY, Math.max(1, lagTicks + 2));
        List<Vec3> out = new ArrayList<>(window);
        for (int age = 0; age < window; age++) {
            EntitySample sample = tracked.history.get(age);
            if (sample != null) {
                out.add(sample.position());
            }
        }
        return out;
    }

    /** Ticks since this entity was last seen, or -1 if it is not tracked. */
    public long ageTicks(int entityId) {
        TrackedEntity tracked = entities.get(entityId);
        // -1 only ever means untracked, since tracked ages are never negative.
        return tracked == null ? -1 : now - tracked.lastSeenTick;
    }

    public double width(int entityId) {
        TrackedEntity tracked = entities.get(entityId);
        // Unknown ids get the 0.6 by 1.8 fallback rather than an error.
        return tracked == null ? DEFAULT_WIDTH : tracked.width;
    }

    public double height(int entityId) {
        TrackedEntity tracked = entities.get(entityId);
        return tracked == null ? DEFAULT_HEIGHT : tracked.height;
    }

    /** The tracked entity nearest to {@code point}, as "id@distance", or "none". */
    public String nearestTo(Vec3 point) {
        int bestId = Integer.MIN_VALUE;
        double best = Double.MAX_VALUE;
        for (Map.Entry<Integer, TrackedEntity> entry : entities.entrySet()) {
            EntitySample last = entry.getValue().history.last();
            if (last == null) {
                continue;
            }
            double distance = last.position().distance(point);
            if (distance < best) {
                best = distance;
                bestId = entry.getKey();
            }
        }
        // The distance is rounded to two decimals, so 3.14159 prints as 3.14.
        return bestId == Integer.MIN_VALUE ? "none" : bestId + "@" + Math.round(best * 100.0) / 100.0;
    }

    public Vec3 lastKnown(int entityId) {
        TrackedEntity tracked = entities.get(entityId);
        EntitySample last = tracked == null ? null : tracked.history.last();
        return last == null ? null : last.position();
    }

    /** Samples recorded strictly after {@code afterMillis}, oldest first. */
    public List<EntitySample> samplesAfter(int entityId, long afterMillis) {
        TrackedEntity tracked = entities.get(entityId);
        if (tracked == null) {
            return List.of();
        }
        List<EntitySample> out = new ArrayList<>();
        // Walking from the highest age down yields samples oldest first.
        for (int age = tracked.history.size() - 1; age >= 0; age--) {
            EntitySample sample = tracked.history.get(age);
            // The test is strict, so a sample stamped exactly afterMillis is excluded; the value
            // must be on the System.currentTimeMillis clock that record() uses.
            if (sample != null && sample.atMillis() > afterMillis) {
                out.add(sample);
            }
        }
        return out;
    }

    public int size() {
        return entities.size();
    }

    public void reset() {
        entities.clear();
    }

    /** Mutable per-entity record. */
    private static final class TrackedEntity {
        /**
         * Not final because deepen() replaces the ring.
         */
        private Ring<EntitySample> history;
        private double width = DEFAULT_WIDTH;
        private double height = DEFAULT_HEIGHT;
        private volatile long lastSeenTick;

        /** Owning player's UUID for a real remote player, {@code null} for mobs and objects. */
        private volatile UUID playerUuid;
        private boolean immobile;
        private float lastYaw = Float.NaN;
        private float lastPitch = Float.NaN;

        TrackedEntity(int capacity) {
            this.history = new Ring<>(capacity);
        }

        /** Rebuild the history at a new capacity, keeping the existing samples in order. */
        void deepen(int capacity) {
            // Re-adding from the highest age down keeps the original order in the wider ring.
            Ring<EntitySample> wider = new Ring<>(capacity);
            for (int age = history.size() - 1; age >= 0; age--) {
                EntitySample sample = history.get(age);
                if (sample != null) {
                    wider.add(sample);
                }
            }
            history = wider;
        }
    }
}
