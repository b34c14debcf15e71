/*
 * Immutable 3D vector arithmetic for the physics code: every operation builds a new Vec3 and
 * leaves the receiver unchanged. Vectors can therefore be passed between threads without copying.
 */
package dev.arbiter.anticheat.math;

import java.util.Locale;

/**
 * An immutable 3D vector, safe to share between threads.
 */
public record Vec3(double x, double y, double z) {

    public static final Vec3 ZERO = new Vec3(0, 0, 0);

    public Vec3 add(Vec3 other) {
        return add(other.x, other.y, other.z);
    }

    public Vec3 add(double dx, double dy, double dz) {
        return new Vec3(x + dx, y + dy, z + dz);
    }

    public Vec3 subtract(Vec3 other) {
        return new Vec3(x - other.x, y - other.y, z - other.z);
    }

    public double lengthSquared() {
        return x * x + y * y + z * z;
    }

    public double length() {
        return Math.sqrt(lengthSquared());
    }

    /**
     * Only x and z are used, so this is the squared length in the horizontal plane; the y
     * component is ignored.
     */
    public double horizontalLengthSquared() {
        return x * x + z * z;
    }

    /** The unit vector in this direction; ZERO for a zero-length vector. */
    public Vec3 normalize() {
        double length = length();
        return length == 0 ? ZERO : new Vec3(x / length, y / length, z / length);
    }

    /**
     * Squared distance avoids a square root, so it suits comparing against a squared threshold.
     */
    public double distanceSquared(Vec3 other) {
        return subtract(other).lengthSquared();
    }

    public double distance(Vec3 other) {
        return Math.sqrt(distanceSquared(other));
    }

    /**
     * Locale.ROOT keeps the decimal point a dot whatever the server's default locale is.
     */
    @Override public String toString() {
        return String.format(Locale.ROOT, "(%.3f, %.3f, %.3f)", x, y, z);
    }
}
