/* Stand-in for the server's packet layer: an entity's synced position and look. */
package dev.arbiter.libs.packetevents.api.protocol.entity;

import dev.arbiter.libs.packetevents.api.util.Vector3d;

public final class EntityPositionData {

    private final Vector3d position;
    private final float yaw;
    private final float pitch;

    public EntityPositionData(Vector3d position, float yaw, float pitch) {
        this.position = position;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public Vector3d getPosition() {
        return position;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }
}
