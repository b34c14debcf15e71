/* Stand-in for the server's packet layer: an entity teleported; the flag is null when all absolute; fields: entity id, position, yaw, pitch, relative flag. */
package dev.arbiter.libs.packetevents.api.wrapper.play.server;

import dev.arbiter.libs.packetevents.api.event.PacketSendEvent;
import dev.arbiter.libs.packetevents.api.protocol.teleport.RelativeFlag;
import dev.arbiter.libs.packetevents.api.util.Vector3d;
import dev.arbiter.libs.packetevents.api.wrapper.PacketWrapper;

public final class WrapperPlayServerEntityTeleport extends PacketWrapper {

    public WrapperPlayServerEntityTeleport(PacketSendEvent event) {
        super(event);
    }

    public int getEntityId() {
        return (int) values[0];
    }

    public Vector3d getPosition() {
        return (Vector3d) values[1];
    }

    public float getYaw() {
        return (float) values[2];
    }

    public float getPitch() {
        return (float) values[3];
    }

    public RelativeFlag getRelativeFlags() {
        return (RelativeFlag) values[4];
    }
}
