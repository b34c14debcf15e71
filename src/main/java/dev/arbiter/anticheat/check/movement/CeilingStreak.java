package dev.arbiter.anticheat.check.movement;

/**
 * A run length. Climbs on a breach, holds when told to, and otherwise resets.
 */
final class CeilingStreak {

    private int breaches;

    /** Fold one reading into the streak and report its current length. */
    int observe(boolean breach, boolean hold) {
        if (breach) {
            breaches++;
        } else if (!hold) {
            // A clean reading ends the run unless it is held; a held reading leaves the count
            // unchanged.
            breaches = 0;
        }
        return breaches;
    }

    void reset() {
        breaches = 0;
    }
}
