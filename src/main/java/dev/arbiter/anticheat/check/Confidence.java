package dev.arbiter.anticheat.check;

import dev.arbiter.anticheat.math.Maths;

/** Helpers for putting a confidence value on something fuzzier than a simulator residual. */
public final class Confidence {

    private Confidence() {}

    /**
     * Confidence from how far a measurement exceeds an allowance, with the allowance
     * itself used as the saturation scale.
     *
     * @param measured the observed value
     * @param threshold the allowed value; confidence is zero at or below it
     * @return confidence in {@code [0, 1]}
     */
    public static double fromExcess(double measured, double threshold) {
        // The allowance doubles as the scale, so a larger allowance also needs a larger excess to
        // saturate.
        return fromExcess(measured, threshold, threshold);
    }

    /**
     * Confidence from how far a measurement exceeds an allowance, with the saturation
     * scale given separately from the allowance.
     *
     * @param measured the observed value
     * @param threshold the allowed value; confidence is zero at or below it
     * @param halfway the saturation scale applied to the excess
     * @return confidence in {@code [0, 1]}
     */
    public static double fromExcess(double measured, double threshold, double halfway) {
        // Non-finite inputs and a non-positive threshold give zero rather than a signal.
        if (!Double.isFinite(measured) || !Double.isFinite(threshold) || threshold <= 0.0) {
            return 0.0;
        }
        final double excess = measured - threshold;
        return excess <= 0.0 ? 0.0 : Maths.saturate(excess, halfway);
    }

    /**
     * Confidence proportional to how far a measurement falls under its allowance.
     *
     * <p>The counterpart of {@link #fromExcess(double, double)} for thresholds that are
     * a floor rather than a ceiling.
     *
     * @param measured the observed value
     * @param floor the allowed minimum; confidence is zero at or above it
     * @return confidence in {@code [0, 1]}, reaching one at a measurement of zero
     */
    public static double fromDeficit(double measured, double floor) {
        if (!Double.isFinite(measured) || !Double.isFinite(floor) || floor <= 0.0) {
            return 0.0;
        }
        // Linear in the shortfall. A floor of 20 and a measurement of 5 give 15 / 20 = 0.75. A
        // negative measurement is held at one.
        return measured >= floor ? 0.0 : Maths.clamp((floor - measured) / floor, 0.0, 1.0);
    }

    /**
     * Combines independent signal strengths so that several weak signals can produce
     * a meaningful one, while no number of them can exceed certainty.
     *
     * <p>The signals are combined multiplicatively on the probability of innocence;
     * each is capped at 0.999, and non-finite or non-positive ones are ignored.
     */
    public static double combine(double... signals) {
        double probabilityInnocent = 1.0;
        for (double signal : signals) {
            if (!Double.isFinite(signal) || signal <= 0.0) {
                continue;
            }
            // Capped at 0.999 so no single signal makes innocence zero. Two signals of 0.5 give 1
            // − 0.5 × 0.5 = 0.75.
            probabilityInnocent *= 1.0 - Maths.clamp(signal, 0.0, 0.999);
        }
        // With no usable signals this is zero.
        return 1.0 - probabilityInnocent;
    }
}
