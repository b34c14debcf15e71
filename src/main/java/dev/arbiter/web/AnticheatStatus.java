package dev.arbiter.web;

/** Whether the anticheat can act yet. */
public record AnticheatStatus(boolean armed, boolean punishing, String reason, int tracked) {

    /** A status for an anticheat that is neither armed nor punishing, with the reason why. */
    public static AnticheatStatus off(String reason) {
        // An off status tracks nothing, so the count is always zero.
        return new AnticheatStatus(false, false, reason, 0);
    }
}
