package dev.arbiter.anticheat.check.movement;

import dev.arbiter.anticheat.check.CheckInfo;
import dev.arbiter.anticheat.check.CheckResult;
import dev.arbiter.anticheat.check.CheckSettings;
import dev.arbiter.anticheat.check.Confidence;
import dev.arbiter.anticheat.check.FlagSink;
import dev.arbiter.anticheat.check.PacketCheck;
import dev.arbiter.anticheat.math.Maths;
import dev.arbiter.anticheat.math.Vec3;
import dev.arbiter.anticheat.packet.PacketContext;
import dev.arbiter.anticheat.physics.WorldSnapshot;
import dev.arbiter.anticheat.predict.Prediction;
import dev.arbiter.anticheat.profile.PlayerState;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Bounds displacement by the last movement prediction and by a coarse motion envelope.
 *
 * <p>The prediction offset is compared against its tolerance; independently, a sustained run of
 * envelope breaches flags on its own.
 */
public final class Speed extends PacketCheck {

    private static final CheckInfo INFO = new CheckInfo("speed", "Speed", CheckInfo.Category.MOVEMENT, 0.75);

    /** How recently a velocity grant must have been issued to widen the envelope. */
    private static final long KNOCKBACK_RECENCY_NANOS = 1_000_000_000L;

    private volatile double toleranceMultiplier = 1.0;
    /** Minimum airtime before evaluation fires; zero disables the requirement. */
    private volatile int minimumAirTicks = 0;

    /** Worst overshoot seen this run, as offset and the tolerance it beat, for the health snapshot. */
    private final AtomicReference<double[]> widest = new AtomicReference<>(new double[]{0.0, 0.0});

    /** Keep the largest offset measured so far together with its tolerance. */
    private void recordMeasurement(double offset, double tolerance) {
        // The lambda may run more than once under contention. It builds a fresh array instead of
        // mutating, so offset and tolerance always stay paired. A tie keeps the earlier pair.
        widest.updateAndGet(best -> offset > best[0] ? new double[]{offset, tolerance} : best);
    }

    @Override
    protected String diagnostic() {
        double[] best = widest.get();
        // This covers the initial zeros and the case where only non-positive offsets were seen.
        return best[0] <= 0.0
                ? "no offset measured yet"
                : "widest offset " + Maths.round(best[0], 4)
                        + " against a tolerance of " + Maths.round(best[1], 4);
    }

    public Speed(FlagSink sink) {
        super(INFO, sink);
    }

    @Override
    public void configure(CheckSettings settings) {
        super.configure(settings);
        toleranceMultiplier = settings.getDouble("tolerance-multiplier", 1.0);
        minimumAirTicks = settings.getInt("minimum-air-ticks", 0);
    }

    @Override
    public boolean applies(PlayerState state) {
        return !state.environment().flying()
            && !state.environment().recentlyGliding()
            && !state.environment().insideVehicle();
    }

    @Override
    protected void inspect(PlayerState state, PacketContext context) {
        if (!isPositionUpdate(context)) {
            return;
        }
        // The envelope is judged before the prediction is consulted, so it flags even when no
        // valid prediction exists.
        int sustained = observeEnvelope(state);
        // Flags only once more than 20 consecutive windows breached; the prediction is then not
        // consulted or recorded this tick.
        if (sustained > UnpredictedEnvelope.SUSTAIN_WINDOWS) {
            UnpredictedEnvelope envelope = stateFor(state, UnpredictedEnvelope::new);
            evaluate(state, CheckResult.flag(
                    Confidence.combine(
                            Confidence.fromExcess(envelope.worstRatio(), 1.0, 0.2),
                            Confidence.fromExcess(sustained, UnpredictedEnvelope.SUSTAIN_WINDOWS, 5.0)),
                    "motion past the lawful envelope, worst " + Maths.round(envelope.worstRatio(), 3)
                    + "x, sustained " + sustained + " windows",
                    Map.of("worst_ratio", envelope.worstRatio(), "sustained_windows", (double) sustained)));
            return;
        }

        Prediction prediction = state.lastPrediction();
        if (!prediction.valid()) {
            skip(state, "prediction-invalid");
            return;
        }
        // A value of zero disables this gate. With it enabled, an unknown ground state is skipped
        // like too little airtime.
        if (minimumAirTicks > 0 && (!state.movement().groundKnown() || state.movement().airTicks() < minimumAirTicks)) {
            skip(state, "below-minimum-air-ticks");
            return;
        }

        double tolerance = prediction.tolerance() * toleranceMultiplier;
        double offset = prediction.offset();
        // Recorded before the pass test, so the diagnostic also reflects offsets that passed.
        recordMeasurement(offset, tolerance);

        // An offset equal to the tolerance passes.
        if (offset <= tolerance) {
            evaluate(state, CheckResult.pass());
            return;
        }
        evaluate(state, CheckResult.flag(
            Confidence.fromExcess(offset, tolerance),
            "offset " + Maths.round(offset, 5) + " > " + Maths.round(tolerance, 5)
                + " (branches " + prediction.branchesExplored() + ")",
            Map.of("offset", offset, "tolerance", tolerance, "branches", (double) prediction.branchesExplored())));
    }

    /**
     * Feed the current move into the envelope and return its sustained breach count.
     */
    private int observeEnvelope(PlayerState state) {
        UnpredictedEnvelope envelope = stateFor(state, UnpredictedEnvelope::new);
        // Riptide motion is not covered by the envelope; drop everything it accumulated.
        if (state.environment().riptiding()) {
            envelope.standDown();
            // Returning zero keeps this tick from flagging on the envelope.
            return 0;
        }
        WorldSnapshot world = state.world();
        long now = System.nanoTime();
        // A missing world, or a snapshot older than 250 ms, marks the window held, so it cannot
        // breach.
        boolean stale = world == null || world.olderThan(250_000_000L, now);
        // The entries are horizontal, rise and fall, in the order observe expects.
        double[] allowance = state.velocity().recentAllowance(KNOCKBACK_RECENCY_NANOS, now);
        Vec3 delta = state.movement().delta();
        // Every move without a world shares the Long.MIN_VALUE stamp and so lands in one window.
        return envelope.observe(world == null ? Long.MIN_VALUE : world.stamp(),
                Math.hypot(delta.x(), delta.z()),
                delta.y(),
                state.movement().lastUpdateDiscontinuous(),
                stale,
                allowance[0], allowance[1], allowance[2],
                state.environment().scaleAttribute());
    }
}
