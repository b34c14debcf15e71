/* Stand-in for the server's packet layer: a move with a look; fields: position, yaw, pitch. */
package dev.arbiter.libs.packetevents.api.wrapper.play.client;

import dev.arbiter.libs.packetevents.api.event.PacketReceiveEvent;
import dev.arbiter.libs.packetevents.api.util.Vector3d;
import dev.arbiter.libs.packetevents.api.wrapper.PacketWrapper;

public final class WrapperPlayClientPlayerPositionAndRotation extends PacketWrapper {

    public WrapperPlayClientPlayerPositionAndRotation(PacketReceiveEvent event) {
        super(event);
    }

    public Vector3d getPosition() {
        return (Vector3d) values[0];
    }

    public float getYaw() {
        return (float) values[1];
    }

    public float getPitch() {
        return (float) values[2];
    }
}
