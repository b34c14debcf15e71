/*
 * Builds one evidence bundle by pulling, on each absorb, only what the player's trace and entity
 * tracker gained since the last pull. Each source has its own watermark: frame and event
 * timestamps, the next terrain patch sequence, and each target's last sample time. An absorb
 * drains frames and terrain first, then targets named by the flag or by attack frames, then their
 * trails and the matching events, and finally records the flag, the per-check peak and the latest
 * network and server readings. Targets, trails and events are capped and drop excess; frames are
 * not capped here, and full() lets the owner rotate the incident. Only the snapshot field is
 * volatile; everything else relies on the owner's locking.
 */
package dev.arbiter.anticheat.evidence;

import dev.arbiter.anticheat.check.CheckInfo;
import dev.arbiter.anticheat.check.CheckResult;
import dev.arbiter.anticheat.physics.Box;
import dev.arbiter.anticheat.profile.EntityTracker;
import dev.arbiter.anticheat.profile.PlayerState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

/**
 * One violation cluster becoming one evidence bundle: the movement trace, terrain, targets,
 * events and flags drained from the player's state while the incident is open.
 */
public final class Incident {

    /** Frame count at which the incident is considered full and gets closed. */
    public static final int FRAME_CAPACITY = 2_400;
    /**
     * At most eight targets per incident; any entity named after that is ignored for the rest of
     * the incident.
     */
    private static final int TARGET_CAPACITY = 8;
    private static final int EVENT_CAPACITY = 2_000;

    /** The strongest verdict seen for one check, kept whole rather than summarized. */
    public record CheckPeak(String checkId, String checkName, double ceiling, double confidence,
                            double required, int streak, Map<String, Double> facts,
                            String explanation) {}

    /** One raise of a check, in the order they happened. */
    public record FlagEvent(long atMillis, String checkId, double confidence, boolean announced) {}

    /** One entity the player engaged, with its recorded position trail. */
    public static final class Target {
        public static final int TRAIL_CAPACITY = 2_400;

        private final int entityId;
        private final UUID uuid;
        private final String name;
        private final double width;
        private final double height;
        private final List<EntityTracker.EntitySample> trail = new ArrayList<>();
        /**
         * Advances past every sample returned, including those not stored, so samples over
         * capacity are not fetched again.
         */
        private long trailDrainedThrough = Long.MIN_VALUE;

        Target(int entityId, UUID uuid, String name, double width, double height) {
            this.entityId = entityId;
            this.uuid = uuid;
            this.name = name;
            this.width = width;
            this.height = height;
        }

        void drainFrom(EntityTracker entities) {
            for (EntityTracker.EntitySample sample : entities.samplesAfter(entityId, trailDrainedThrough)) {
                trailDrainedThrough = sample.atMillis();
                if (trail.size() < TRAIL_CAPACITY) trail.add(sample);
            }
        }

        public int entityId() { return entityId; }
        public UUID uuid() { return uuid; }
        /** Resolved once, when the target is first recorded. */
        public String name() { return name; }
        public double width() { return width; }
        public double height() { return height; }
        public List<EntityTracker.EntitySample> trail() { return trail; }
    }

    private final String id;
    private final UUID uuid;
    private final String name;
    private final long startedAt;
    private long lastFlagAt;
    /**
     * Starts at the lowest possible timestamp so the first drain asks for every frame or event the
     * trace still holds.
     */
    private long framesDrainedThrough = Long.MIN_VALUE;
    private long eventsDrainedThrough = Long.MIN_VALUE;
    /**
     * Holds the next patch sequence wanted, starting from 0.
     */
    private int patchesDrainedThrough;
    private double rttMillis;
    private double jitterMillis;
    private double tps;
    private double toleranceMultiplier;
    private final boolean bedrock;
    private final String inputMode;
    private boolean announced;
    /**
     * "NONE" acts as a sentinel: a later raise without an action never overwrites an earlier real
     * action.
     */
    private String action = "NONE";
    private double totalPoints;

    private final List<TraceFrame> frames = new ArrayList<>();
    private final Map<Long, Integer> cells = new LinkedHashMap<>();
    private final List<List<Box>> palette = new ArrayList<>();
    /**
     * Reverse lookup from a box list to its short index in palette, used by patch merges to reuse
     * existing entries.
     */
    private final Map<List<Box>, Short> paletteIndex = TerrainPatch.newPaletteIndex();
    private final List<String> materialPalette = new ArrayList<>();
    private final Map<String, Short> materialIndex = TerrainPatch.newMaterialIndex();
    private final List<FlagEvent> flags = new ArrayList<>();
    private final Map<String, CheckPeak> peaks = new LinkedHashMap<>();
    private final Map<Integer, Target> targets = new LinkedHashMap<>();
    private final List<TraceEvent> events = new ArrayList<>();

    /**
     * Volatile because the snapshot is set from the snapshot callback and may be read on another
     * thread.
     */
    private volatile PlayerSnapshot snapshot;

    Incident(String id, PlayerState state, long at) {
        this.id = id;
        this.uuid = state.uuid();
        this.name = state.name();
        this.startedAt = at;
        this.lastFlagAt = at;
        this.bedrock = state.connection().bedrock();
        this.inputMode = state.inputMode().name();
    }

    /** Folds one raise into the incident, draining new trace data first. */
    void absorb(PlayerState state, CheckInfo info, CheckResult result,
                int streak, boolean didAnnounce, double required, String actionTaken,
                double totalViolationPoints, double ticksPerSecond, long at,
                Function<UUID, String> nameOf) {
        // Frames must be drained first because drainCombat scans exactly these new frames for
        // attack targets.
        List<TraceFrame> newFrames = drainTrace(state.trace());
        drainCombat(state, result, newFrames, nameOf);

        lastFlagAt = at;
        flags.add(new FlagEvent(at, info.qualifiedId(), result.confidence(), didAnnounce));
        // Once any raise announces, the incident stays announced.
        announced |= didAnnounce;
        if (!"NONE".equals(actionTaken)) action = actionTaken;
        // Keeps the highest total seen, not the latest one.
        totalPoints = Math.max(totalPoints, totalViolationPoints);
        CheckPeak peak = peaks.get(info.qualifiedId());
        // A strictly higher confidence is needed to replace a peak: two raises of 0.8 keep the
        // first one with its facts and explanation.
        if (peak == null || result.confidence() > peak.confidence()) {
            peaks.put(info.qualifiedId(), new CheckPeak(info.qualifiedId(), info.name(),
                    info.strongConfidence(), result.confidence(), required, streak,
                    result.facts(), Explanations.explain(info.qualifiedId(), result.facts())));
        }
        // These readings are overwritten on every raise, so they describe the latest raise, not
        // the strongest one.
        rttMillis = state.latency().smoothedRoundTripMillis();
        jitterMillis = state.latency().jitterMillis();
        tps = ticksPerSecond;
        toleranceMultiplier = state.toleranceMultiplier();
    }

    /** Records every entity the flag or the new frames named, their trails, and related events. */
    private void drainCombat(PlayerState state, CheckResult result,
                             List<TraceFrame> newFrames, Function<UUID, String> nameOf) {
        Double named = result.facts().get("target_id");
        // The target fact is a double and is rounded to an entity id, e.g. 42.0 becomes 42.
        if (named != null) ensureTarget((int) Math.round(named), state, nameOf);
        // Attack frames name targets as well, even when the flag itself carries no target fact.
        for (TraceFrame frame : newFrames) {
            if (frame.attackTargetId() != TraceFrame.NO_ATTACK) ensureTarget(frame.attackTargetId(), state, nameOf);
        }
        // Every recorded target is drained on each raise, not just the new ones, so earlier
        // targets' trails keep growing.
        for (Target target : targets.values()) target.drainFrom(state.entities());
        for (TraceEvent event : state.trace().copyEventsAfter(eventsDrainedThrough)) {
            // The watermark advances for skipped events too, so a rejected event is never
            // reconsidered.
            eventsDrainedThrough = event.atMillis();
            // Only events without an entity or on a recorded target are kept.
            if ((events.size() < EVENT_CAPACITY)
                    && (event.entityId() == TraceEvent.SELF || targets.containsKey(event.entityId()))) {
                events.add(event);
            }
        }
    }

    private void ensureTarget(int id, PlayerState state, Function<UUID, String> nameOf) {
        if (targets.containsKey(id)) return;
        if (targets.size() >= TARGET_CAPACITY) return;
        // Only entities the tracker has a known position for.
        if (state.entities().lastKnown(id) == null) return;
        UUID playerId = state.entities().playerUuid(id);
        // Only player entities get a UUID and a resolved name; for other entities both stay null.
        targets.put(id, new Target(id, playerId, playerId == null ? null : nameOf.apply(playerId),
                state.entities().width(id), state.entities().height(id)));
    }

    private List<TraceFrame> drainTrace(MovementTrace trace) {
        List<TraceFrame> drained = trace.copyFramesAfter(framesDrainedThrough);
        for (TraceFrame frame : drained) {
            frames.add(frame);
            framesDrainedThrough = frame.atMillis();
        }
        for (TerrainPatch patch : trace.patchesAfter(patchesDrainedThrough)) {
            patch.mergeInto(cells, trace.palette(), trace.materialPalette(),
                    palette, paletteIndex, materialPalette, materialIndex);
            // The next patch wanted is one past the last merged sequence.
            patchesDrainedThrough = patch.seq() + 1;
        }
        return drained;
    }

    boolean full() {
        // Checked by EvidenceStore before the next raise, and a single drain adds every new frame,
        // so the list can go past 2 400 before the incident rotates.
        return frames.size() >= FRAME_CAPACITY;
    }

    public String id() { return id; }
    public UUID uuid() { return uuid; }
    public String name() { return name; }
    public long startedAt() { return startedAt; }
    public long lastFlagAt() { return lastFlagAt; }
    public List<TraceFrame> frames() { return frames; }
    public Map<Long, Integer> cells() { return cells; }
    public List<List<Box>> palette() { return palette; }
    public List<String> materialPalette() { return materialPalette; }
    public List<FlagEvent> flags() { return flags; }
    public Map<String, CheckPeak> peaks() { return peaks; }
    public Map<Integer, Target> targets() { return targets; }
    public List<TraceEvent> events() { return events; }
    public double rttMillis() { return rttMillis; }
    public double jitterMillis() { return jitterMillis; }
    public double tps() { return tps; }
    public double toleranceMultiplier() { return toleranceMultiplier; }
    public boolean bedrock() { return bedrock; }
    public String inputMode() { return inputMode; }
    public boolean announced() { return announced; }
    public String action() { return action; }
    public double totalPoints() { return totalPoints; }

    public PlayerSnapshot snapshot() { return snapshot; }
    void snapshot(PlayerSnapshot value) { snapshot = value; }

    /** Strongest verdict anywhere in the incident — the incident's headline ceiling. */
    public CheckPeak strongestPeak() {
        CheckPeak best = null;
        for (CheckPeak peak : peaks.values()) {
            // Strict comparison keeps the earliest-inserted peak on ties; with no peaks the result
            // is null.
            if (best == null || peak.confidence() > best.confidence()) best = peak;
        }
        return best;
    }
}
