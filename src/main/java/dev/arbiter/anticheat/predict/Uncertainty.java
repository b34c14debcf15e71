package dev.arbiter.anticheat.predict;

import dev.arbiter.anticheat.profile.PlayerState;

/**
 * Quantifies how much inexactness must be granted for the current
 * situation. Every nonzero contribution is tied to a concrete
 * in-game condition.
 */
public final class Uncertainty {

    private final PredictSettings settings;

    public Uncertainty(PredictSettings settings) {
        this.settings = settings;
    }

    /** Total tolerance in blocks for the current situation. */
    public double tolerance(PlayerState state) {
        double tolerance = settings.baseThreshold();

        // Lag adds tolerance per tick up to a cap: 10 lag ticks add 0.04, and 15 or more add the
        // full 0.06.
        tolerance += Math.min(
                settings.maxAccumulatedUncertainty(),
                settings.perTickUncertainty() * state.latency().lagTicks());

        if (state.velocity().hasPending()) {
            tolerance += settings.velocityUncertainty();
        }

        int contacts = state.environment().touchingEntities();
        if (contacts > 0) {
            // At most three contacts count, so five contacts add 0.18 with the defaults.
            tolerance += settings.collisionUncertainty() * Math.min(contacts, 3);
        }

        if (state.environment().inWater() || state.environment().inLava()) {
            tolerance += settings.liquidUncertainty();
        }

        if (state.environment().riptiding()) {
            tolerance += settings.riptideUncertainty();
        }

        // Applied last, so it scales every term: 0.02 + 0.04 = 0.06 becomes 0.096.
        if (!state.inputMode().supportsRotationAnalysis()) {
            tolerance *= settings.nonMouseMultiplier();
        }

        return tolerance;
    }

    /**
     * Whether no prediction should be formed at all for the current state.
     */
    public boolean unusable(PlayerState state) {
        // No prediction is formed during the first two ticks after a teleport.
        return state.inGrace()
                || state.movement().ticksSinceTeleport() < 2
                || state.environment().insideVehicle()
                || state.environment().gliding();
    }
}
