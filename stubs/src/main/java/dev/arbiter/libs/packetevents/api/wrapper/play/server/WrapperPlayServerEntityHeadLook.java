/* Stand-in for the server's packet layer: an entity turned its head; fields: entity id, head yaw. */
package dev.arbiter.libs.packetevents.api.wrapper.play.server;

import dev.arbiter.libs.packetevents.api.event.PacketSendEvent;
import dev.arbiter.libs.packetevents.api.wrapper.PacketWrapper;

public final class WrapperPlayServerEntityHeadLook extends PacketWrapper {

    public WrapperPlayServerEntityHeadLook(PacketSendEvent event) {
        super(event);
    }

    public int getEntityId() {
        return (int) values[0];
    }

    public float getHeadYaw() {
        return (float) values[1];
    }
}
