/* Stand-in for the server's packet layer: an entity turned; fields: entity id, yaw, pitch. */
package dev.arbiter.libs.packetevents.api.wrapper.play.server;

import dev.arbiter.libs.packetevents.api.event.PacketSendEvent;
import dev.arbiter.libs.packetevents.api.wrapper.PacketWrapper;

public final class WrapperPlayServerEntityRotation extends PacketWrapper {

    public WrapperPlayServerEntityRotation(PacketSendEvent event) {
        super(event);
    }

    public int getEntityId() {
        return (int) values[0];
    }

    public float getYaw() {
        return (float) values[1];
    }

    public float getPitch() {
        return (float) values[2];
    }
}
