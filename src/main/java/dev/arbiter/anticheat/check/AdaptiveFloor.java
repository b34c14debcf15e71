package dev.arbiter.anticheat.check;

import dev.arbiter.anticheat.math.Maths;

/**
 * The adaptive-confidence floor, stated in one place.
 *
 * <p>It answers one question: <em>given what is known right now about this player's
 * connection and the state of the server, how confident does a reading have to be
 * before it counts?</em> The answer starts at a configured base floor and rises
 * toward certainty as conditions get worse, but never all the way.
 */
public final class AdaptiveFloor {

    /** Below this, the connection adds no pressure. */
    private static final double PING_KNEE_MILLIS = 120.0;

    /** Jitter above this adds pressure. */
    private static final double JITTER_KNEE_MILLIS = 25.0;

    /** Server TPS below this adds pressure. */
    private static final double TPS_KNEE = 19.0;

    /**
     * The largest share of the gap between the base floor and certainty that
     * pressure may close, however bad conditions get.
     */
    private static final double MAXIMUM_ADJUSTMENT = 0.75;

    private final double baseFloor;

    public AdaptiveFloor(double baseFloor) {
        // Held in [0, 1] so that the gap to certainty, 1 - baseFloor, used in required is never
        // negative.
        this.baseFloor = Maths.clamp(baseFloor, 0.0, 1.0);
    }

    public double baseFloor() {
        return baseFloor;
    }

    /**
     * How confident a detection has to be to be reported at all, for this player and
     * these server conditions.
     *
     * <p>Each condition adds pressure; the total is saturated and scaled by at most
     * {@value #MAXIMUM_ADJUSTMENT} of the remaining distance to certainty.
     *
     * @param toleranceMultiplier this player's tolerance multiplier; only the part
     *     above 1.0 adds pressure.
     */
    public double required(double pingMillis, double jitterMillis,
                           double serverTps, boolean complicatingCondition, double toleranceMultiplier) {
        double pressure = 0.0;

        if (pingMillis > PING_KNEE_MILLIS) {
            pressure += Maths.saturate(pingMillis - PING_KNEE_MILLIS, 250.0);
        }
        if (jitterMillis > JITTER_KNEE_MILLIS) {
            pressure += Maths.saturate(jitterMillis - JITTER_KNEE_MILLIS, 60.0);
        }
        // Only a fall of TPS below the knee counts as pressure.
        if (serverTps < TPS_KNEE) {
            pressure += Maths.saturate(TPS_KNEE - serverTps, 4.0);
        }
        if (complicatingCondition) {
            // A flat amount, not scaled by how serious the condition is.
            pressure += 0.5;
        }
        // A tolerance at or below 1.0 adds nothing; only the excess above it does.
        if (toleranceMultiplier > 1.0) {
            pressure += Maths.saturate(toleranceMultiplier - 1.0, 1.5);
        }

        // The summed terms are saturated once more, so the combined pressure shares one scale
        // however many conditions contribute.
        double adjustment = Maths.saturate(pressure, 1.5) * MAXIMUM_ADJUSTMENT;
        // Only the gap above the base moves. With a base of 0.55 and an adjustment of 0.75, the
        // floor is 0.55 + 0.45 × 0.75 = 0.8875.
        return baseFloor + (1.0 - baseFloor) * adjustment;
    }
}
