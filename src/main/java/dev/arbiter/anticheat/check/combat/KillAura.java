/*
 * Scores each packet from one player for attack patterns, keeping per-player swing and
 * aim-precision state between packets. inspect sends arm-swing packets to a flag, movement packets
 * to inspectRotation (smoothness and quantisation of recent turns within the combat window), and
 * attack packets through four signals: a streak of attacks without a swing, near-zero mean
 * rotation, the angle between the look ray and the nearest plausible target box, and the spread of
 * normalised aim errors from AimPrecision. The settings are volatile fields written by configure
 * and read on every inspection, so a reload takes effect on the next packet.
 */
package dev.arbiter.anticheat.check.combat;

import dev.arbiter.anticheat.buffer.Ring;
import dev.arbiter.anticheat.check.CheckInfo;
import dev.arbiter.anticheat.check.CheckResult;
import dev.arbiter.anticheat.check.CheckSettings;
import dev.arbiter.anticheat.check.Confidence;
import dev.arbiter.anticheat.check.FlagSink;
import dev.arbiter.anticheat.check.PacketCheck;
import dev.arbiter.anticheat.math.Maths;
import dev.arbiter.anticheat.math.Vec3;
import dev.arbiter.anticheat.packet.PacketContext;
import dev.arbiter.anticheat.physics.Box;
import dev.arbiter.anticheat.profile.PlayerState;
import dev.arbiter.anticheat.profile.RotationSample;
import dev.arbiter.libs.packetevents.api.protocol.packettype.PacketType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * KillAura heuristics: attacks made without a corresponding arm-swing packet,
 * attacks where the look ray is far from every plausible target box, near-zero
 * mean rotation during sustained attacking (silent aim), an aim that stays too
 * tightly on a moving target, and attack-timed rotation that is suspiciously
 * smooth or quantised.
 *
 * <p>"Smooth" is measured by consecutive-delta ratio consistency (a curve played
 * back at a fixed rate keeps its shape).
 *
 * <p>Silent aim is only considered after more than five attacks have been
 * recorded.
 *
 * <p>The rotation and aim-precision signals apply only to players whose input
 * mode supports rotation analysis.
 */
public final class KillAura extends PacketCheck {

    private static final CheckInfo INFO = new CheckInfo("killaura", "KillAura",
            CheckInfo.Category.COMBAT, 0.55);

    /**
     * Number of rotation samples smoothness and quantisationSignal read by index, so
     * inspectRotation waits until the history holds at least this many.
     */
    private static final int WINDOW = 20;
    /**
     * Rotation analysis only runs within 1.5 seconds of the last recorded attack.
     */
    private static final double COMBAT_WINDOW_MILLIS = 1_500.0;
    /**
     * Fixed confidence for the yes/no signals (silent aim and quantisation), which have no excess
     * to grade.
     */
    private static final double BINARY_SIGNAL = 0.55;
    private static final int DEFAULT_PRECISION_SAMPLES = 14;
    private static final double EYE_HEIGHT = 1.62;
    private static final double SNEAKING_EYE_HEIGHT = 1.27;
    /**
     * Radians-to-degrees factor used by angleToPoint.
     */
    private static final double DEGREES = 57.29577951308232;

    /**
     * Per-player state from stateFor. swungSinceAttack is set by a swing and cleared by each
     * attack, so missingSwings counts consecutive attacks with no swing between them.
     * precisionTarget starts at -1, so a first attack on any other id resets the empty window.
     */
    private static final class State {
        private boolean swungSinceAttack;
        private int missingSwings;
        private AimPrecision precision = new AimPrecision(DEFAULT_PRECISION_SAMPLES);
        private int precisionTarget = -1;
    }

    private volatile int requiredMissingSwings = 3;
    private volatile double maximumAimAngle = 50.0;
    private volatile double aimConfidenceHalfway = 12.0;
    private volatile double maximumSilentRotation = 0.02;
    private volatile double smoothnessCeiling = 0.93;
    private volatile double minimumDelta = 0.6;
    private volatile int precisionSamples = DEFAULT_PRECISION_SAMPLES;
    private volatile double maximumAimSpread = 0.05;
    private volatile double minimumTargetMotion = 1.5;

    public KillAura(FlagSink sink) {
        super(INFO, sink);
    }

    @Override
    public void configure(CheckSettings config) {
        super.configure(config);
        requiredMissingSwings = config.getInt("required-missing-swings", 3);
        maximumAimAngle = config.getDouble("maximum-aim-angle", 50.0);
        // The halfway point is held at 1 degree or more, and the sample count at 4 or more,
        // because a spread needs at least two looks; recordAim rebuilds the window whenever this
        // count changes.
        aimConfidenceHalfway = Math.max(1.0, config.getDouble("aim-confidence-halfway", 12.0));
        maximumSilentRotation = config.getDouble("maximum-silent-rotation", 0.02);
        smoothnessCeiling = config.getDouble("maximum-smoothness", 0.93);
        minimumDelta = config.getDouble("minimum-delta", 0.6);
        precisionSamples = Math.max(4, config.getInt("aim-precision-samples", DEFAULT_PRECISION_SAMPLES));
        maximumAimSpread = config.getDouble("maximum-aim-spread", 0.05);
        minimumTargetMotion = config.getDouble("minimum-target-motion", 1.5);
    }

    @Override
    protected void inspect(PlayerState state, PacketContext context) {
        State s = stateFor(state, State::new);

        // A swing only sets the flag; the next attack packet consumes it.
        if (isType(context, PacketType.Play.Client.ANIMATION)) {
            s.swungSinceAttack = true;
            return;
        }

        // Rotation smoothness is judged on movement packets, not on attacks.
        if (isFlying(context)) {
            inspectRotation(state);
            return;
        }

        int target = attackedEntityId(context);
        if (target == NOT_AN_ATTACK) return;

        // With the default of 3, three attacks in a row without a swing count 1, 2, 3 and the
        // third raises swingSignal; any attack preceded by a swing sets the count back to 0.
        boolean swung = s.swungSinceAttack;
        s.swungSinceAttack = false;
        if (swung) s.missingSwings = 0; else s.missingSwings++;
        // Recorded before the silent-aim test, so attackCount already includes this attack: the
        // sixth attack is the first that can count as silent aim. It also restarts the combat
        // window used by inspectRotation.
        state.combat().recordAttack(context.receivedNanos());

        double mean = state.rotation().meanYawDelta() + state.rotation().meanPitchDelta();
        boolean silentAim = mean < maximumSilentRotation && state.combat().attackCount() > 5;

        // NaN when the target has no plausible positions; NaN > maximumAimAngle is false, so the
        // angle signal then stays 0.
        double angle = aimAngle(state, target);

        double swingSignal = s.missingSwings >= requiredMissingSwings
                ? Confidence.fromExcess(s.missingSwings, requiredMissingSwings) : 0.0;
        double aimSignal = silentAim ? BINARY_SIGNAL : 0.0;
        double angleSignal = angle > maximumAimAngle
                ? Confidence.fromExcess(angle, maximumAimAngle, aimConfidenceHalfway) : 0.0;

        double eyeHeight = state.environment().sneaking() ? SNEAKING_EYE_HEIGHT : EYE_HEIGHT;
        Vec3 eye = state.movement().position().add(0.0, eyeHeight, 0.0);
        // NaN until the precision window is full, and whenever the aim cannot be measured, so the
        // NaN test below keeps precisionSignal at 0 while sampling.
        double spread = recordAim(state, s, eye, target);
        double precisionSignal = !Double.isNaN(spread) && spread < maximumAimSpread
                ? Confidence.fromDeficit(spread, maximumAimSpread) : 0.0;

        String detail = s.missingSwings + " without swing, aim "
                + (Double.isNaN(angle) ? "untracked" : Maths.round(angle, 1) + "°")
                + " (target " + target + " at " + state.entities().lastKnown(target)
                + ", eye " + eye + ", yaw " + Maths.round(state.rotation().yaw(), 1)
                + ", nearest " + state.entities().nearestTo(eye) + ")"
                + ", mean rotation " + Maths.round(mean, 4)
                + ", aim spread " + (Double.isNaN(spread) ? "sampling" : Maths.round(spread, 3))
                + " over " + s.precision.size() + "/" + s.precision.capacity();

        // No signal fired: record the observation and pass.
        if (swingSignal <= 0.0 && aimSignal <= 0.0 && angleSignal <= 0.0 && precisionSignal <= 0.0) {
            // With no signal the detail is still observed at zero confidence before a pass is
            // reported.
            observe(state, CheckResult.flag(0.0, detail), 0.0);
            evaluate(state, CheckResult.pass());
            return;
        }

        // Insertion order is kept so the measurements read in a fixed order; angle and spread keys
        // appear only when those values were measured.
        Map<String, Double> measurements = new LinkedHashMap<>();
        measurements.put("target_id", (double) target);
        measurements.put("missing_swings", (double) s.missingSwings);
        measurements.put("required_missing_swings", (double) requiredMissingSwings);
        if (!Double.isNaN(angle)) {
            measurements.put("aim_angle", angle);
            measurements.put("max_aim_angle", maximumAimAngle);
        }
        if (silentAim) measurements.put("silent_aim", 1.0);
        measurements.put("mean_rotation", mean);
        if (!Double.isNaN(spread)) {
            measurements.put("aim_spread", spread);
            measurements.put("max_aim_spread", maximumAimSpread);
            measurements.put("spread_samples", (double) s.precision.size());
        }

        evaluate(state, CheckResult.flag(
                Confidence.combine(swingSignal, aimSignal, angleSignal, precisionSignal),
                detail,
                measurements));
    }

    /**
     * Folds one attack's aim into the target's precision window and returns the
     * resulting spread.
     *
     * <p>Resets when the target changes. Returns {@code NaN} until the window is
     * full, and whenever the aim cannot be measured.
     */
    private double recordAim(PlayerState state, State s, Vec3 eye, int target) {
        // Rebuilding on a changed sample count discards every look held so far.
        if (s.precision.capacity() != precisionSamples) {
            s.precision = new AimPrecision(precisionSamples);
        }
        // Switching targets clears the window, so a spread is only ever taken over consecutive
        // attacks on a single target.
        if (s.precisionTarget != target) {
            s.precisionTarget = target;
            s.precision.reset();
        }

        // Placed after the reset, so a target change clears the window even for players whose
        // input mode skips this analysis.
        if (!state.inputMode().supportsRotationAnalysis()) return Double.NaN;

        List<Vec3> positions = state.entities().plausiblePositions(target, state.latency().lagTicks());
        if (positions.size() < 2) return Double.NaN;

        // A target that barely moves across the view gives the look nothing to
        // track, so precision against it says nothing.
        if (AimPrecision.angularMotion(eye, positions.get(1), positions.get(0)) < minimumTargetMotion) {
            return Double.NaN;
        }

        double width = state.entities().width(target);
        double height = state.entities().height(target);
        float yaw = state.rotation().yaw();
        float pitch = state.rotation().pitch();

        // Among the lag-compensated positions the one with the smallest combined error is kept, so
        // the player is judged against the position they were most plausibly aiming at; positions
        // where no error can be computed are skipped.
        double[] best = null;
        double bestMagnitude = Double.MAX_VALUE;
        for (Vec3 position : positions) {
            double[] error = AimPrecision.normalisedError(eye, yaw, pitch, position, width, height);
            if (error == null) continue;
            double magnitude = Math.hypot(error[0], error[1]);
            if (magnitude < bestMagnitude) {
                bestMagnitude = magnitude;
                best = error;
            }
        }
        if (best == null) return Double.NaN;

        s.precision.record(best[0], best[1]);
        // record ignores non-finite errors, so the window can take more attacks than
        // precisionSamples to fill.
        return s.precision.size() < precisionSamples ? Double.NaN : s.precision.spread();
    }

    /**
     * Smallest angle, in degrees, between the look ray and any plausible target box; 0 when the
     * ray passes through one of them.
     */
    private static double aimAngle(PlayerState state, int target) {
        List<Vec3> positions = state.entities().plausiblePositions(target, state.latency().lagTicks());
        if (positions.isEmpty()) return Double.NaN;

        double eyeHeight = state.environment().sneaking() ? SNEAKING_EYE_HEIGHT : EYE_HEIGHT;
        Vec3 eye = state.movement().position().add(0.0, eyeHeight, 0.0);
        Vec3 look = lookVector(state.rotation().yaw(), state.rotation().pitch());
        double width = state.entities().width(target);
        double height = state.entities().height(target);

        double smallest = Double.MAX_VALUE;
        for (Vec3 position : positions) {
            smallest = Math.min(smallest, angleTo(eye, look, Box.ofPlayer(position, width, height)));
        }
        return smallest;
    }

    /**
     * Candidate points are the box point nearest the eye plus the eight corners; the smallest
     * angle to any of them is returned.
     */
    private static double angleTo(Vec3 eye, Vec3 look, Box box) {
        if (intersects(eye, look, box)) return 0.0;

        double smallest = angleToPoint(eye, look, new Vec3(
                Maths.clamp(eye.x(), box.minX(), box.maxX()),
                Maths.clamp(eye.y(), box.minY(), box.maxY()),
                Maths.clamp(eye.z(), box.minZ(), box.maxZ())));

        // The three low bits of i pick min or max per axis: i = 5 (binary 101) gives maxX, minY,
        // maxZ.
        for (int i = 0; i < 8; i++) {
            Vec3 corner = new Vec3(
                    (i & 1) == 0 ? box.minX() : box.maxX(),
                    (i & 2) == 0 ? box.minY() : box.maxY(),
                    (i & 4) == 0 ? box.minZ() : box.maxZ());
            smallest = Math.min(smallest, angleToPoint(eye, look, corner));
        }

        return smallest;
    }

    private static double angleToPoint(Vec3 eye, Vec3 look, Vec3 point) {
        Vec3 direction = point.subtract(eye);
        // A point at the eye counts as directly in view.
        if (direction.lengthSquared() < 1.0e-8) return 0.0;

        Vec3 unit = direction.normalize();
        double cosine = look.x() * unit.x() + look.y() * unit.y() + look.z() * unit.z();
        // Rounding can push the dot product of two unit vectors just past ±1, where acos would
        // return NaN.
        return Math.acos(Maths.clamp(cosine, -1.0, 1.0)) * DEGREES;
    }

    /**
     * Slab test: for each axis the ray's entry and exit distances are intersected; min starts at
     * 0, so boxes wholly behind the eye never count as hit.
     */
    private static boolean intersects(Vec3 eye, Vec3 look, Box box) {
        double min = 0.0;
        double max = Double.MAX_VALUE;

        for (int axis = 0; axis < 3; axis++) {
            double origin = axis == 0 ? eye.x() : axis == 1 ? eye.y() : eye.z();
            double dir = axis == 0 ? look.x() : axis == 1 ? look.y() : look.z();
            double lower = axis == 0 ? box.minX() : axis == 1 ? box.minY() : box.minZ();
            double upper = axis == 0 ? box.maxX() : axis == 1 ? box.maxY() : box.maxZ();

            // A ray parallel to this axis never crosses its slab, so it hits only if the eye
            // already lies between the bounds.
            if (Math.abs(dir) < 1.0e-9) {
                if (origin < lower || origin > upper) return false;
                continue;
            }

            double first = (lower - origin) / dir;
            double second = (upper - origin) / dir;
            if (first > second) {
                double swap = first;
                first = second;
                second = swap;
            }
            // Once the latest entry exceeds the earliest exit, no distance is inside all three
            // slabs at once.
            min = Math.max(min, first);
            max = Math.min(max, second);
            if (min > max) return false;
        }

        return true;
    }

    // Vanilla yaw/pitch convention.
    private static Vec3 lookVector(float yaw, float pitch) {
        // Yaw 0 with pitch 0 gives (0, 0, 1); yaw 90 gives (-1, 0, 0); positive pitch points the
        // vector downward.
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        double cosPitch = Math.cos(pitchRad);
        return new Vec3(
                -Math.sin(yawRad) * cosPitch,
                -Math.sin(pitchRad),
                Math.cos(yawRad) * cosPitch);
    }

    private void inspectRotation(PlayerState state) {
        if (!state.inputMode().supportsRotationAnalysis()) return;
        if (state.combat().millisSinceAttack() > COMBAT_WINDOW_MILLIS) return;

        Ring<RotationSample> window = state.rotation().history();
        if (window.size() < WINDOW) return;

        // Ignore ticks where the player barely turned.
        if (Math.abs(state.rotation().deltaYaw()) < minimumDelta) return;

        double smoothness = smoothness(window);
        double smoothnessSignal = smoothness > smoothnessCeiling
                ? Confidence.fromExcess(smoothness, smoothnessCeiling) : 0.0;

        double quantisation = quantisationSignal(window);

        // When neither signal fires no result is reported at all, unlike the attack path, which
        // reports a pass.
        if (smoothnessSignal <= 0.0 && quantisation <= 0.0) return;

        evaluate(state, CheckResult.flag(Confidence.combine(smoothnessSignal, quantisation),
                "smoothness " + Maths.round(smoothness, 3)
                        + ", quantisation " + Maths.round(quantisation, 3),
                Map.of(
                        "smoothness", smoothness,
                        "smoothness_ceiling", smoothnessCeiling,
                        "quantisation", quantisation)));
    }

    /**
     * Measures how regular the turns are, as the share of consecutive yaw-delta
     * pairs whose ratio stays close to {@code 1}.
     *
     * @param window the recent rotation samples, newest first
     * @return the consistent share of the usable pairs | {@code 0} when fewer
     *         than six pairs are usable
     */
    private static double smoothness(Ring<RotationSample> window) {
        int consistent = 0;
        int considered = 0;

        // Twenty samples give nineteen adjacent pairs. Example: deltas of 4.0 then 3.8 degrees
        // give a ratio of about 1.05, inside the 0.85 to 1.18 band, so the pair counts as
        // consistent; pairs with either delta under 0.05 degrees are skipped.
        for (int i = 0; i + 1 < WINDOW; i++) {
            RotationSample newer = window.get(i);
            RotationSample older = window.get(i + 1);
            double newerYaw = Math.abs(newer.deltaYaw());
            double olderYaw = Math.abs(older.deltaYaw());
            if (newerYaw < 0.05 || olderYaw < 0.05) continue;

            considered++;
            double ratio = newerYaw / olderYaw;
            if (ratio > 0.85 && ratio < 1.18) consistent++;
        }

        return considered < 6 ? 0.0 : (double) consistent / considered;
    }

    /**
     * Returns BINARY_SIGNAL when at least eight pitch changes are present and their sizes, rounded
     * to whole multiples of 0.015 degrees, have a greatest common divisor of at most 1; otherwise
     * 0.
     */
    private static double quantisationSignal(Ring<RotationSample> window) {
        long commonStep = 0L;
        int considered = 0;
        for (int i = 0; i < WINDOW; i++) {
            RotationSample sample = window.get(i);
            if (Math.abs(sample.deltaPitch()) < 0.01) continue;

            // Example: changes of 0.6 and 0.9 degrees round to 40 and 60 units, whose common step
            // is 20; adding a change of 41 units drops the common step to 1.
            long units = Math.round(Math.abs(sample.deltaPitch()) / 0.015);
            if (units == 0L) continue;

            commonStep = Maths.gcd(commonStep, units);
            considered++;
        }

        return considered >= 8 && commonStep <= 1L ? BINARY_SIGNAL : 0.0;
    }
}
