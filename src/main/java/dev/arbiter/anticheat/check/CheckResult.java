package dev.arbiter.anticheat.check;

import java.util.Map;

/**
 * The outcome of inspecting one sample, before any player-facing machinery sees it.
 *
 * @param flagged whether this sample is suspicious on its own
 * @param confidence impact of the flag, in {@code [0, 1]}
 * @param details human-readable numbers, for staff
 * @param facts named measurements for the evidence record
 */
public record CheckResult(
        boolean flagged,
        double confidence,
        String details,
        Map<String, Double> facts) {

    public static CheckResult pass() { return PASS; }

    public static CheckResult flag(double confidence, String details) {
        return flag(confidence, details, Map.of());
    }

    public static CheckResult flag(double confidence, String details, Map<String, Double> facts) {
        // Confidence is clamped to [0, 1]. A NaN passes through, since Math.min and Math.max
        // return NaN for it.
        return new CheckResult(true, Math.max(0.0, Math.min(1.0, confidence)), details, facts);
    }

    /**
     * One shared instance: not flagged, zero confidence, empty details and facts.
     */
    private static final CheckResult PASS = new CheckResult(false, 0.0, "", Map.of());
}
