/* Stand-in for the server's packet layer: an entity status (2 hurt, 3 death); fields: entity id, status. */
package dev.arbiter.libs.packetevents.api.wrapper.play.server;

import dev.arbiter.libs.packetevents.api.event.PacketSendEvent;
import dev.arbiter.libs.packetevents.api.wrapper.PacketWrapper;

public final class WrapperPlayServerEntityStatus extends PacketWrapper {

    public WrapperPlayServerEntityStatus(PacketSendEvent event) {
        super(event);
    }

    public int getEntityId() {
        return (int) values[0];
    }

    public int getStatus() {
        return (int) values[1];
    }
}
