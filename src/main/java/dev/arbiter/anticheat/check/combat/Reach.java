package dev.arbiter.anticheat.check.combat;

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

import java.util.List;
import java.util.Map;

/**
 * Detection for reach (long distance entity attacks).
 *
 * <p>The player's eye is clamped to each plausible target bounding box to find
 * the nearest surface point, and the smallest euclidean distance from the eye is
 * compared against the configured reach plus a grace, a bedrock bonus and the
 * scale attribute.
 */
public final class Reach extends PacketCheck {

    private static final CheckInfo INFO = new CheckInfo(
            "reach", "Reach", CheckInfo.Category.COMBAT, 0.55);

    /** Tolerance added on top of the configured maximum reach. */
    private static final double RANGE_GRACE = 1.0;
    private static final double EYE_HEIGHT = 1.62;
    private static final double SNEAKING_EYE_HEIGHT = 1.27;

    private volatile double maximumReach = 3.1;
    private volatile double bedrockBonus = 0.5;
    private volatile double confidenceHalfway = 0.30;

    public Reach(FlagSink sink) { super(INFO, sink); }

    @Override
    public void configure(CheckSettings config) {
        super.configure(config);
        maximumReach = config.getDouble("maximum-reach", 3.1);
        bedrockBonus = config.getDouble("bedrock-bonus", 0.5);
        confidenceHalfway = Math.max(0.05, config.getDouble("confidence-halfway", 0.3));
    }

    /** Skipped while the player is inside a vehicle. */
    @Override
    public boolean applies(PlayerState state) {
        return !state.environment().insideVehicle();
    }

    @Override
    protected void inspect(PlayerState state, PacketContext ctx) {
        int target = attackedEntityId(ctx);
        if (target == NOT_AN_ATTACK) return;

        // Test against every position the target could plausibly have occupied
        // given the player's lag.
        int lagTicks = state.latency().lagTicks();
        // Empty when the target is untracked or its data is stale; that case records an
        // observation and neither flags nor passes.
        List<Vec3> positions = state.entities().plausiblePositions(target, lagTicks);
        if (positions.isEmpty()) {
            long age = state.entities().ageTicks(target);
            // A negative age marks a target that is not tracked at all.
            observe(state, CheckResult.flag(0.0, age < 0
                    ? "target " + target + " not tracked"
                    : "target " + target + " stale, " + age + "t since its last movement packet"), 0.0);
            return;
        }

        double eyeHeight = state.environment().sneaking() ? SNEAKING_EYE_HEIGHT : EYE_HEIGHT;
        Vec3 eye = state.movement().position().add(0.0, eyeHeight, 0.0);

        double width = state.entities().width(target);
        double height = state.entities().height(target);
        // The distance to the nearest of the candidate boxes.
        double eyeDistance = Double.MAX_VALUE;
        for (Vec3 position : positions) {
            eyeDistance = Math.min(eyeDistance, distanceToBox(eye, Box.ofPlayer(position, width, height)));
        }

        // Example: 3.1 + 1.0 grace + 0.5 bedrock bonus = 4.6, and a scale of 2.0 makes it 9.2.
        double maximum = maximumReach + RANGE_GRACE
                + (state.connection().bedrock() ? bedrockBonus : 0.0);
        // Scale attribute (vanilla = 1.0). Scales reach proportionally.
        maximum *= Math.max(1.0, state.environment().scaleAttribute());

        // Negated so a NaN distance counts as exceeding the limit.
        if (!(eyeDistance <= maximum)) {
            double confidence = Confidence.fromExcess(eyeDistance, maximum, confidenceHalfway);
            evaluate(state, CheckResult.flag(confidence,
                    "reach " + Maths.round(eyeDistance, 4) + " > " + Maths.round(maximum, 3)
                            + " (target " + target + ", nearest " + state.entities().nearestTo(eye)
                            + ", " + positions.size() + " positions, " + lagTicks + "t lag, "
                            + state.entities().size() + " tracked)",
                    Map.of(
                            "reach", eyeDistance,
                            "limit", maximum,
                            "target_id", (double) target,
                            "positions_tested", (double) positions.size(),
                            "lag_ticks", (double) lagTicks)));
        } else {
            evaluate(state, CheckResult.pass());
        }
    }

    /**
     * Euclidean distance from a point to the nearest point of a box.
     * Computed axis-by-axis; each axis contributes the clamped gap.
     */
    static double distanceToBox(Vec3 point, Box box) {
        // Each axis gap is 0 when the point lies between the faces, so a point inside the box is
        // at distance 0. Example: point at the origin, box x 1..2, y -1..1, z 3..4 gives gaps 1, 0
        // and 3, so the distance is √10 ≈ 3.162.
        double dx = Math.max(0, Math.max(box.minX() - point.x(), point.x() - box.maxX()));
        double dy = Math.max(0, Math.max(box.minY() - point.y(), point.y() - box.maxY()));
        double dz = Math.max(0, Math.max(box.minZ() - point.z(), point.z() - box.maxZ()));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

}
