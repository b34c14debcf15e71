package dev.arbiter.anticheat.check.movement;

/**
 * A coarse motion ceiling judged per world-snapshot window, independent of the movement prediction.
 *
 * <p>Each window sums horizontal travel, rise and fall, and compares them against fixed ceilings scaled
 * by the player's scale attribute, once with and once without the largest velocity allowance seen in the
 * window. Exceeding the widened ceilings is a breach; exceeding only the bare ones, or any window marked
 * as held, keeps the streak standing; anything else clears it.
 */
final class UnpredictedEnvelope {

    /** Horizontal displacement ceiling, in blocks per window, before any allowance. */
    static final double HORIZONTAL_CEILING = 3.0;
    /** Rise ceiling, in blocks per window, before any allowance. */
    static final double RISE_CEILING = 2.0;
    /** Fall ceiling, in blocks per window, before any allowance. */
    static final double FALL_CEILING = 4.5;
    /** Upper clamp on the scale attribute applied to the ceilings. */
    static final double MAXIMUM_SCALE = 1.1;

    /** Consecutive breaching windows beyond which the Speed check flags. */
    static final int SUSTAIN_WINDOWS = 20;

    private final CeilingStreak streak = new CeilingStreak();

    private long windowStamp;
    private boolean windowOpen;
    private double horizontal;
    private double rise;
    private double fall;
    private double allowHorizontal;
    private double allowRise;
    private double allowFall;
    private double scale = 1.0;
    /** Whether the current window saw a discontinuous update or a stale world. */
    private boolean held;
    private int sustained;
    private double worstRatio;

    /**
     * Fold one move into the current window and report the sustained breach count.
     *
     * <p>A new stamp closes the previous window first. Displacements are summed, while each allowance
     * keeps only its largest value within the window.
     */
    int observe(long stamp,
                double horizontalDelta, double verticalDelta,
                boolean discontinuous, boolean stale,
                double allowanceHorizontal, double allowanceRise, double allowanceFall,
                double scaleAttribute) {
        // A window is judged only when a later stamp arrives, so the returned count never includes
        // the window still open.
        if (!windowOpen || stamp != windowStamp) {
            close();
            windowStamp = stamp;
            windowOpen = true;
        }
        horizontal += horizontalDelta;
        // Rise and fall are summed apart, so bobbing up and down does not cancel out.
        rise += Math.max(0.0, verticalDelta);
        fall += Math.max(0.0, -verticalDelta);
        allowHorizontal = Math.max(allowHorizontal, allowanceHorizontal);
        allowRise = Math.max(allowRise, allowanceRise);
        allowFall = Math.max(allowFall, allowanceFall);
        // The scale is clamped to [1.0, 1.1], so the ceilings never shrink below their base; the
        // last value in the window wins.
        scale = Math.min(MAXIMUM_SCALE, Math.max(1.0, scaleAttribute));
        // Held is sticky until close, so one discontinuous or stale move covers the whole window.
        held |= discontinuous || stale;
        return sustained;
    }

    /** The highest widened ratio recorded in the current breach run. */
    double worstRatio() {
        return worstRatio;
    }

    /** Clear the streak and discard the open window. */
    void standDown() {
        streak.reset();
        sustained = 0;
        worstRatio = 0.0;
        windowOpen = false;
        horizontal = rise = fall = allowHorizontal = allowRise = allowFall = 0.0;
        held = false;
    }

    private void close() {
        if (!windowOpen) {
            return;
        }
        // Ratios against the ceilings with allowances (widened) and without them (bare).
        double widened = Math.max(horizontal / (HORIZONTAL_CEILING * scale + allowHorizontal),
                Math.max(rise / (RISE_CEILING * scale + allowRise),
                        fall / (FALL_CEILING * scale + allowFall)));
        double bare = Math.max(horizontal / (HORIZONTAL_CEILING * scale),
                Math.max(rise / (RISE_CEILING * scale), fall / (FALL_CEILING * scale)));
        // A breach needs the widened ratio strictly above 1.0 in a window that is not held.
        boolean breach = !held && widened > 1.0;
        // A held window never breaches but keeps the streak; otherwise exceeding only the bare
        // ceilings keeps it too.
        boolean hold = held || (bare > 1.0 && !breach);
        sustained = streak.observe(breach, hold);
        if (breach) {
            // A new run starts its worst ratio afresh.
            worstRatio = Math.max(sustained == 1 ? 0.0 : worstRatio, widened);
        }
        // The sums reset after judging; the caller reopens the window under the new stamp.
        horizontal = 0.0;
        rise = 0.0;
        fall = 0.0;
        allowHorizontal = 0.0;
        allowRise = 0.0;
        allowFall = 0.0;
        held = false;
    }
}
