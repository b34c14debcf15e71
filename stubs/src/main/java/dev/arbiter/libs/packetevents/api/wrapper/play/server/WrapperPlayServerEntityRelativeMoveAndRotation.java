/* Stand-in for the server's packet layer: an entity moved by an offset and turned; fields: entity id, dx, dy, dz, yaw, pitch. */
package dev.arbiter.libs.packetevents.api.wrapper.play.server;

import dev.arbiter.libs.packetevents.api.event.PacketSendEvent;
import dev.arbiter.libs.packetevents.api.wrapper.PacketWrapper;

public final class WrapperPlayServerEntityRelativeMoveAndRotation extends PacketWrapper {

    public WrapperPlayServerEntityRelativeMoveAndRotation(PacketSendEvent event) {
        super(event);
    }

    public int getEntityId() {
        return (int) values[0];
    }

    public double getDeltaX() {
        return (double) values[1];
    }

    public double getDeltaY() {
        return (double) values[2];
    }

    public double getDeltaZ() {
        return (double) values[3];
    }

    public float getYaw() {
        return (float) values[4];
    }

    public float getPitch() {
        return (float) values[5];
    }
}
