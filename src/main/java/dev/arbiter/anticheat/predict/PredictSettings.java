/*
 * Immutable tuning read by Predictor and Uncertainty: tolerance terms in blocks, a multiplier
 * applied for non-mouse input, and the cap on simulated branches per prediction.
 */
package dev.arbiter.anticheat.predict;

/**
 * Tuning for the predictive engine.
 */
public record PredictSettings(
        double baseThreshold,
        double perTickUncertainty,
        double maxAccumulatedUncertainty,
        double velocityUncertainty,
        double collisionUncertainty,
        double liquidUncertainty,
        double riptideUncertainty,
        double nonMouseMultiplier,
        int maxBranches
) {
    public static PredictSettings defaults() {
        // Values map to the components in declaration order, so 1.6 is the non-mouse multiplier
        // and 108 is the branch cap.
        return new PredictSettings(
                0.02,
                0.004,
                0.06,
                0.08,
                0.06,
                0.05,
                0.15,
                1.6,
                108
        );
    }
}
