/* Stand-in for the server's packet layer: which teleport coordinates are offsets. */
package dev.arbiter.libs.packetevents.api.protocol.teleport;

public enum RelativeFlag {
    X, Y, Z;

    public boolean has(RelativeFlag flag) {
        return this == flag;
    }
}
