package dev.arbiter.anticheat.check;

/**
 * A detection must recur before it may become a flag.
 *
 * <p>Only {@code grace} consecutive ordinary samples reset the streak, so one
 * ordinary sample does not erase a pattern across several.
 */
public final class Streak {

    private int length;
    private int consecutiveMisses;

    /**
     * Whether staff have been told about the streak in progress.
     *
     * <p>Cleared by {@link #reset()} like everything else.
     */
    private boolean staffTold;

    public int extend() {
        consecutiveMisses = 0;
        return ++length;
    }

    public void miss(int grace) {
        // Misses before any extension are ignored, so grace counts only once a streak has begun.
        if (length == 0) {
            return;
        }
        // A grace below one acts as one. With grace 4 the fourth miss in a row resets, and any
        // extend in between restarts the count.
        if (++consecutiveMisses >= Math.max(1, grace)) {
            reset();
        }
    }

    public void reset() {
        length = 0;
        consecutiveMisses = 0;
        staffTold = false;
    }

    public boolean staffTold() {
        return staffTold;
    }

    public void markStaffTold() {
        staffTold = true;
    }
}
