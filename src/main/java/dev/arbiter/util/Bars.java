package dev.arbiter.util;

/** Text progress bars in & colour codes. */
public final class Bars {
    private Bars() {}

    /** {@code segments} cells, the share {@code value / max} of them filled. */
    public static String build(double value, double max, int segments) {
        int filled = (int) Math.round(segments * Math.max(0, Math.min(1, value / max)));
        return "&c" + "\u25a0".repeat(filled) + "&8" + "\u25a0".repeat(segments - filled);
    }
}
