package dev.arbiter.anticheat.check;

import dev.arbiter.anticheat.profile.PlayerState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * All the mechanics a check needs, so that a concrete check is only the part that is
 * genuinely about cheating: inspect, and decide what is suspicious.
 *
 * <p>Latency, jitter, server load and complicating conditions are weighed once, in
 * {@link #evaluate}, through {@link AdaptiveFloor}, instead of inside every check.
 */
public abstract class BaseCheck {

    private final CheckInfo info;
    private final FlagSink sink;
    /**
     * The two keys are separate, so subclass state from stateFor never collides with the streak.
     * Both are scoped by the qualified id.
     */
    private final String stateKey;
    private final String streakKey;

    /* Configuration. volatile because it may be reloaded from another thread. */
    private volatile boolean enabled = true;
    private volatile double points = 1.0;

    /* Whether this check may alert. */
    private volatile boolean alertEnabled = true;

    /* Whether this check is marked experimental. */
    private volatile boolean experimental;

    /** The confidence floor, rebuilt on every {@link #configure}. */
    private volatile AdaptiveFloor floor = new AdaptiveFloor(0.55);

    /**
     * What a reading has to reach before it counts toward a streak and therefore
     * before anyone is told or punished. Defaults to {@link CheckInfo#strongConfidence}
     * and is never allowed above it.
     */
    private volatile double streakConfidence;

    /**
     * Defaults until configure runs. configure keeps every streak at least one, and punishStreak
     * never below alertStreak.
     */
    private volatile int alertStreak = 5;
    private volatile int punishStreak = 20;
    private volatile int streakGrace = 4;

    /** At or above this confidence, staff may be told before the punishing streak is reached. */
    private volatile double staffAlertConfidence = 0.9;

    /** The streak length that, together with {@code staffAlertConfidence}, tells staff early. */
    private volatile int staffAlertStreak = 10;

    /** What {@link #configure} found and held back during the most recent load. */
    private volatile List<String> configurationWarnings = List.of();

    /**
     * Detections this check has reported, accumulated across the whole session
     * rather than per player.
     */
    private final AtomicLong flagged = new AtomicLong();

    /** Detections high enough to survive the adaptive floor. */
    private final AtomicLong clearedFloor = new AtomicLong();

    /** Detections that also cleared the streak gate. */
    private final AtomicLong clearedStreakGate = new AtomicLong();

    /** The strongest reading seen. */
    private final AtomicReference<Double> strongest = new AtomicReference<>(0.0);

    /** The inertness report is given once only. */
    private final AtomicBoolean inertnessReported = new AtomicBoolean();

    /** Times this check actually examined something. */
    private final AtomicLong ran = new AtomicLong();

    /** Why it did not, counted by reason. */
    private final Map<String, AtomicLong> skips = new ConcurrentHashMap<>();

    protected BaseCheck(CheckInfo info, FlagSink sink) {
        this.info = info;
        this.sink = sink;
        this.stateKey = "state:" + info.qualifiedId();
        this.streakKey = "streak:" + info.qualifiedId();
        // Until configured, see streakConfidence.
        this.streakConfidence = info.strongConfidence();
    }

    public final CheckInfo info() { return info; }
    public final boolean enabled() { return enabled; }

    /** Copies the shared tunables out of the parsed config. */
    public void configure(CheckSettings settings) {
        // Gathered rather than logged here, because this class has no logger.
        final List<String> problems = new ArrayList<>();

        enabled = settings.getBoolean("enabled", true);
        // Negative points are held at zero.
        points = Math.max(0.0, settings.getDouble("points", 1.0));
        alertEnabled = settings.getBoolean("alert", true);
        experimental = settings.getBoolean("experimental", false);

        // Both bars are capped at strongConfidence: above it, nothing this check can
        // measure would ever pass, and the check would go silent.
        floor = new AdaptiveFloor(clampToCeiling(
                settings.getDouble("min-confidence", Math.min(0.55, info.strongConfidence())),
                "min-confidence", problems));
        streakConfidence = clampToCeiling(
                settings.getDouble("streak-confidence", info.strongConfidence()),
                "streak-confidence", problems);

        // Taken after both confidence bars are checked, since they are the only settings that add
        // warnings. Each load replaces the previous list.
        configurationWarnings = List.copyOf(problems);

        alertStreak = Math.max(1, settings.getInt("alert-streak", 5));
        // Read after alertStreak is set, so a punish streak shorter than the alert streak is
        // raised to it.
        punishStreak = Math.max(alertStreak, settings.getInt("punish-streak", 20));
        streakGrace = Math.max(1, settings.getInt("streak-grace", 4));
    }

    /**
     * Sets the confidence and streak at which staff are told before the punishing
     * streak is reached.
     *
     * <p>A non-finite or non-positive confidence falls back to
     * {@link CheckInfo#strongConfidence}, and a larger one is held at it. The streak
     * is at least one.
     */
    public final void configureStaffAlerts(double confidence, int streak) {
        // The same fallback as clampToCeiling, but no warning is recorded.
        this.staffAlertConfidence = Double.isFinite(confidence) && confidence > 0.0
                ? Math.min(confidence, info.strongConfidence()) : info.strongConfidence();
        this.staffAlertStreak = Math.max(1, streak);
    }

    /**
     * Holds a configured bar at the strongest reading this check can express, and
     * records a warning when it had to. A non-finite or non-positive setting falls
     * back to that ceiling.
     */
    private double clampToCeiling(double configured, String key, List<String> problems) {
        final double ceiling = info.strongConfidence();
        // A zero, negative or non-finite bar falls back to the ceiling without a warning. A
        // min-confidence of 0 therefore means the ceiling, not "no floor".
        if (!Double.isFinite(configured) || configured <= 0.0) {
            return ceiling;
        }
        if (configured <= ceiling) return configured;
        problems.add(String.format(Locale.ROOT,
                "%s: %s of %.2f is above anything this check can measure — held at %.2f. "
                        + "Left as written it would never fire.",
                info.qualifiedId(), key, configured, ceiling));
        return ceiling;
    }

    /** Messages for the startup log. Empty for a sound configuration. */
    public final List<String> configurationWarnings() { return configurationWarnings; }

    /**
     * A single statement for staff when this check has measured at least
     * {@value #INERT_EVIDENCE_THRESHOLD} detections and none of them cleared the
     * streak gate, or empty. Given at most once.
     */
    public final Optional<String> inertnessReport() {
        final long reported = flagged.get();
        if (reported < INERT_EVIDENCE_THRESHOLD || !enabled) return Optional.empty();

        final long onFloor = clearedFloor.get();
        final long onStreak = clearedStreakGate.get();
        // onStreak > 0 is tested first, so the once-only flag is spent only when a report is
        // actually returned.
        if (onStreak > 0 || !inertnessReported.compareAndSet(false, true)) return Optional.empty();

        // Whichever bar is doing it: the floor if nothing got past it, otherwise the streak gate.
        final String blame = onFloor == 0
                ? String.format(Locale.ROOT, "min-confidence, currently %.2f", floor.baseFloor())
                : String.format(Locale.ROOT, "streak-confidence, currently %.2f", streakConfidence);
        return Optional.of(String.format(Locale.ROOT,
                "%s has measured %d detections this session and acted on none of them. The strongest was %.2f, "
                        + "and everything is being stopped by %s. The check is running but cannot currently report anything.",
                info.qualifiedId(), reported, strongest.get(), blame));
    }

    private static final int INERT_EVIDENCE_THRESHOLD = 250;

    /**
     * Whether this check skipped far more than it examined: at least 250 skips, and
     * fewer than one run for every twenty of them.
     */
    public final boolean mostlyBlind() {
        // Multiplying instead of dividing avoids a division by zero runs. 250 skips with 12 runs
        // is blind (240 < 250); with 13 runs it is not (260).
        final long read = ran.get();
        final long missed = skips.values().stream().mapToLong(AtomicLong::get).sum();
        return enabled && missed >= 250 && read * 20 < missed; // reading less than 5% of what it saw
    }

    /** Counts a skip under its reason and passes it on to the sink. */
    protected final void skip(PlayerState state, String reason) {
        // Each distinct reason string gets its own counter, created on first use.
        skips.computeIfAbsent(reason, r -> new AtomicLong()).incrementAndGet();
        sink.blind(state, info, reason);
    }

    /** A one-line account of this check's state, appended to {@link #activityReport}. */
    protected String diagnostic() { return ""; }

    /** How often this check ran, and how often and why it skipped. */
    public final String activityReport() {
        final long read = ran.get();
        final long missed = skips.values().stream().mapToLong(AtomicLong::get).sum();
        final StringBuilder out = new StringBuilder().append(info.qualifiedId())
                .append(": ran ").append(read).append(", skipped ").append(missed);
        if (missed > 0) {
            out.append(" (");
            boolean first = true;
            // ConcurrentHashMap iteration order is unspecified, so reasons appear in no fixed
            // order.
            for (var entry : skips.entrySet()) {
                if (!first) out.append(", ");
                first = false;
                out.append(entry.getValue().get()).append(' ').append(entry.getKey());
            }
            out.append(')');
        }
        final String note = diagnostic();
        if (!note.isEmpty()) out.append(" — ").append(note);
        return out.toString();
    }

    /**
     * Runs one result through the adaptive floor, the streak gate and the alert and
     * punish thresholds, and hands it to the sink.
     */
    protected final void evaluate(PlayerState state, CheckResult result) {
        // Every evaluated result counts as a run, flagged or not. Skips are counted only in skip.
        ran.incrementAndGet();
        final Streak streak = streakFor(state);

        // An unflagged result is never witnessed, so it does not count toward the inertness
        // threshold.
        if (!result.flagged()) {
            streak.miss(streakGrace);
            return;
        }
        // Recomputed for each flagged result from the player's current latency and the current
        // TPS.
        final double required = floor.required(
                state.latency().smoothedRoundTripMillis(),
                state.latency().jitterMillis(),
                sink.serverTps(),
                state.environment().hasComplicatingCondition(),
                state.toleranceMultiplier());
        if (result.confidence() < required) {
            witness(result.confidence(), false, false);
            // Still recorded, below anything staff see.
            sink.verbose(state, info, result, required);
            streak.miss(streakGrace);
            return;
        }
        if (result.confidence() < streakConfidence) {
            // Cleared the floor and was counted there, but stops before staff —
            // see streakConfidence.
            witness(result.confidence(), true, false);
            streak.miss(streakGrace);
            sink.verbose(state, info, result, required);
            return;
        }

        witness(result.confidence(), true, true);
        // Only a reading at or above streakConfidence extends the streak. Every earlier return
        // counts as a miss.
        final int length = streak.extend();
        // A short streak stays verbose even though the reading passed both bars.
        if (length < alertStreak) {
            sink.verbose(state, info, result, required);
            return;
        }

        // Once the punish streak is reached, every further extension is punishable again. Only
        // tellStaff is limited to once per streak.
        final boolean punishable = length >= punishStreak;
        // Staff are told once per streak: on punishment, or earlier when both the
        // staff streak and the staff confidence are reached. Mark before raise.
        final boolean tellStaff = !streak.staffTold()
                && (punishable
                || (length >= staffAlertStreak && result.confidence() >= staffAlertConfidence));
        if (tellStaff) {
            streak.markStaffTold();
        }
        sink.raise(state, this, result, length, punishable, tellStaff, required);
    }

    /** Clears a player's streak for this check. */
    protected final void interrupt(PlayerState state) {
        // Drops the length, the misses and the staff-told mark, so the next streak can tell staff
        // again.
        streakFor(state).reset();
    }

    /** A reading that never becomes anything staff may see. */
    protected final void observe(PlayerState state, CheckResult result, double required) {
        sink.verbose(state, info, result, required);
    }

    private Streak streakFor(PlayerState state) {
        // One streak per player and check, created on first use.
        return state.checkState(streakKey, Streak::new);
    }

    /** Updates the session counters behind {@link #inertnessReport}. */
    private void witness(double confidence, boolean clearedTheFloor, boolean clearedTheStreakGate) {
        flagged.incrementAndGet();
        if (clearedTheFloor) clearedFloor.incrementAndGet();
        if (clearedTheStreakGate) clearedStreakGate.incrementAndGet();
        // updateAndGet retries under contention, so concurrent readings cannot lose a higher
        // maximum.
        strongest.updateAndGet(was -> Math.max(was, confidence));
    }

    protected final <T> T stateFor(PlayerState state, Supplier<T> factory) {
        // Subclasses keep their per-player state under stateKey, apart from the streak.
        return state.checkState(stateKey, factory);
    }

    public final double points() { return points; }
    public final boolean alertEnabled() { return alertEnabled; }
    public final boolean experimental() { return experimental; }
}
