/* Stand-in for the server's packet layer: a position or velocity in a packet. */
package dev.arbiter.libs.packetevents.api.util;

public final class Vector3d {

    private final double x;
    private final double y;
    private final double z;

    public Vector3d(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }
}
