package dev.arbiter.anticheat.math;

/**
 * Small numeric helpers shared by the physics and the checks.
 */
public final class Maths {

    /** Doubles closer than this count as equal, as in the game's own collision code. */
    private static final double EPSILON = 1.0E-5;

    private Maths() {
    }

    public static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Maps a non-negative excess onto [0, 1): 0.5 at {@code halfway}, approaching but never
     * reaching 1. Zero or less gives 0.
     */
    public static double saturate(double x, double halfway) {
        return x <= 0 ? 0 : x / (x + halfway);
    }

    public static boolean equal(double a, double b) {
        return Math.abs(a - b) < EPSILON;
    }

    public static double round(double value, int decimals) {
        double scale = Math.pow(10, decimals);
        return Math.round(value * scale) / scale;
    }

    /** Greatest common divisor; gcd(0, n) is n. */
    public static long gcd(long a, long b) {
        while (b != 0) {
            long r = a % b;
            a = b;
            b = r;
        }
        return Math.abs(a);
    }

    /** The signed shortest turn from {@code from} to {@code to}, in [-180, 180) degrees. */
    public static float angleDifference(float from, float to) {
        float d = (to - from) % 360f;
        if (d >= 180f) d -= 360f;
        if (d < -180f) d += 360f;
        return d;
    }
}
