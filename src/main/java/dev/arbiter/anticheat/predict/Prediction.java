/*
 * Nearest simulated offset, its tolerance and the branch count; INVALID means no prediction was
 * formed.
 */
package dev.arbiter.anticheat.predict;

public record Prediction(double offset, double tolerance, int branchesExplored, boolean valid) {
    public static final Prediction INVALID = new Prediction(0, 0, 0, false);
}
