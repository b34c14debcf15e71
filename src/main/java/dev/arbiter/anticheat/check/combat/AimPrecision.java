package dev.arbiter.anticheat.check.combat;

import dev.arbiter.anticheat.math.Maths;
import dev.arbiter.anticheat.math.Vec3;

/**
 * Measures how tightly an attacker's look direction rides a target, as a spread
 * — the standard deviation of their error.
 *
 * <p>Each error is normalised by the angular radius of the target at its
 * distance, so the spread says <em>how tightly</em> the look follows the target
 * rather than how much space the target takes up in view.
 *
 * <p>Not thread-safe.
 */
public final class AimPrecision {

    private static final double DEFAULT_HALF_WIDTH = 0.3;

    /**
     * Ring buffers of equal length. index is the next slot to write; size saturates at capacity,
     * after which the oldest look is overwritten.
     */
    private final double[] yawErrors;
    private final double[] pitchErrors;
    private int index;
    private int size;

    /**
     * @param capacity how many errors to hold; must be positive.
     */
    public AimPrecision(int capacity) {
        if (capacity <= 0) throw new IllegalArgumentException("capacity must be positive, got " + capacity);
        yawErrors = new double[capacity];
        pitchErrors = new double[capacity];
    }

    /**
     * Records one look as a pair of normalised angular errors, from
     * {@link #normalisedError}. Non-finite pairs are ignored rather than stored.
     */
    public void record(double normalisedYawError, double normalisedPitchError) {
        // Skipped pairs leave index and size untouched, so one bad look cannot turn the spread
        // into NaN.
        if (!Double.isFinite(normalisedYawError) || !Double.isFinite(normalisedPitchError)) return;

        yawErrors[index] = normalisedYawError;
        pitchErrors[index] = normalisedPitchError;
        index = (index + 1) % yawErrors.length;
        if (size < yawErrors.length) size++;
    }

    /** @return how many looks are held. */
    public int size() {
        return size;
    }

    /** @return how many looks this holds at once. */
    public int capacity() {
        return yawErrors.length;
    }

    /** Forgets everything recorded. */
    public void reset() {
        // The arrays are not cleared; old values become unreachable because reads cover only the
        // first size slots and writes restart at slot 0.
        index = 0;
        size = 0;
    }

    /**
     * @return the spread of the recorded looks: the standard deviation of their
     *         yaw and pitch errors together, in angular radii, or {@code NaN}
     *         when fewer than two have been recorded.
     */
    public double spread() {
        if (size < 2) return Double.NaN;
        return Math.hypot(deviation(yawErrors), deviation(pitchErrors));
    }

    /**
     * Reads slots 0..size-1. Those are exactly the held looks whether or not index has wrapped,
     * because slots fill from 0 before any overwrite.
     */
    private double deviation(double[] values) {
        double mean = 0.0;
        for (int i = 0; i < size; i++) mean += values[i];
        mean /= size;

        double sum = 0.0;
        for (int i = 0; i < size; i++) {
            double difference = values[i] - mean;
            sum += difference * difference;
        }
        // Sample (unbiased) standard deviation.
        return Math.sqrt(sum / (size - 1));
    }

    /**
     * @param eye    the point the look originates from
     * @param yaw    the look's yaw, degrees
     * @param pitch  the look's pitch, degrees
     * @param target the entity's foot position
     * @param width  the entity's bounding-box width, blocks
     * @param height the entity's bounding-box height, blocks
     * @return how far off the look was, as {yaw, pitch} in angular radii |
     *         {@code null} when the eye sits at the entity's centre or no
     *         angular radius can be computed
     */
    public static double[] normalisedError(Vec3 eye, float yaw, float pitch,
                                           Vec3 target, double width, double height) {
        // Measured against the middle of the body.
        Vec3 aimPoint = target.add(0.0, height / 2.0, 0.0);
        Vec3 toTarget = aimPoint.subtract(eye);
        double distance = toTarget.length();
        if (distance < 1.0e-6) return null;

        // Half-width is floored at 0.15 so very thin entities do not get a tiny radius that
        // inflates every error. Example: half-width 0.3 at 3 blocks gives atan(0.1) ≈ 5.71°, so a
        // 2.855° miss is 0.5 radii.
        double radius = angularRadius(Math.max(width / 2.0, 0.15), distance);
        if (radius <= 0.0) return null;

        Vec3 direction = toTarget.normalize();
        // Inverse of the look-vector convention: +z is yaw 0 and upward directions give negative
        // pitch.
        float canonicalYaw = (float) Math.toDegrees(Math.atan2(-direction.x(), direction.z()));
        // Clamped so rounding in normalize cannot push asin outside [-1, 1] and yield NaN.
        float canonicalPitch = (float) Math.toDegrees(-Math.asin(Maths.clamp(direction.y(), -1.0, 1.0)));

        return new double[]{
                Maths.angleDifference(canonicalYaw, yaw) / radius,
                (pitch - canonicalPitch) / radius
        };
    }

    /**
     * The angle subtended by a half-width at a distance, in degrees.
     *
     * @param halfWidth the entity's half-width, blocks
     * @param distance  the distance to it, blocks
     * @return the angular radius, degrees | {@code 0} on a non-finite input or a
     *         non-positive distance
     */
    public static double angularRadius(double halfWidth, double distance) {
        if (!Double.isFinite(halfWidth) || !Double.isFinite(distance) || distance <= 0.0) return 0.0;
        return Math.toDegrees(Math.atan2(halfWidth, distance));
    }

    /**
     * @param eye  the attacker's eye position, blocks
     * @param from one position the target might occupy, blocks
     * @param to   another, blocks
     * @return the angle the target sweeps across the attacker's view between the
     *         two, in degrees |
     *         {@code 0} when either lies too close to the eye for a direction
     *         to be had from it
     */
    public static double angularMotion(Vec3 eye, Vec3 from, Vec3 to) {
        Vec3 first = from.subtract(eye);
        Vec3 second = to.subtract(eye);
        // A squared length of 1e-8 is a distance of 1e-4 blocks.
        if (first.lengthSquared() < 1.0e-8 || second.lengthSquared() < 1.0e-8) return 0.0;

        Vec3 a = first.normalize();
        Vec3 b = second.normalize();
        double dot = a.x() * b.x() + a.y() * b.y() + a.z() * b.z();
        // Clamped for the same reason as the pitch asin above; result lies in [0, 180].
        return Math.toDegrees(Math.acos(Maths.clamp(dot, -1.0, 1.0)));
    }
}
