/* Stand-in for the server's packet layer: an entity pushed, in blocks a tick; fields: entity id, velocity. */
package dev.arbiter.libs.packetevents.api.wrapper.play.server;

import dev.arbiter.libs.packetevents.api.event.PacketSendEvent;
import dev.arbiter.libs.packetevents.api.util.Vector3d;
import dev.arbiter.libs.packetevents.api.wrapper.PacketWrapper;

public final class WrapperPlayServerEntityVelocity extends PacketWrapper {

    public WrapperPlayServerEntityVelocity(PacketSendEvent event) {
        super(event);
    }

    public int getEntityId() {
        return (int) values[0];
    }

    public Vector3d getVelocity() {
        return (Vector3d) values[1];
    }
}
