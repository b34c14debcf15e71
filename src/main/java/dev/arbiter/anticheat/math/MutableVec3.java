package dev.arbiter.anticheat.math;

/**
 * A mutable 3D vector changed in place; {@link #toImmutable()} gives a
 * {@link Vec3} copy.
 */
public final class MutableVec3 {
    public double x, y, z;

    public MutableVec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Returns this so calls can be chained.
     */
    public MutableVec3 set(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public MutableVec3 multiply(double sx, double sy, double sz) {
        this.x *= sx;
        this.y *= sy;
        this.z *= sz;
        return this;
    }

    public MutableVec3 multiply(double scalar) {
        return multiply(scalar, scalar, scalar);
    }

    /** Zeroes any component whose magnitude is below {@code eps}. */
    public MutableVec3 clampTiny(double eps) {
        // The comparison is strict: clampTiny(0.003) zeroes 0.002 but keeps 0.003.
        if (Math.abs(x) < eps) x = 0;
        if (Math.abs(y) < eps) y = 0;
        if (Math.abs(z) < eps) z = 0;
        return this;
    }

    public Vec3 toImmutable() {
        return new Vec3(x, y, z);
    }

    /**
     * Builds a Vec3 copy on every call.
     */
    @Override public String toString() { return toImmutable().toString(); }
}
