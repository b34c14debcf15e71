/* Stand-in for the server's packet layer: an entity's position synced; fields: id, position data. */
package dev.arbiter.libs.packetevents.api.wrapper.play.server;

import dev.arbiter.libs.packetevents.api.event.PacketSendEvent;
import dev.arbiter.libs.packetevents.api.protocol.entity.EntityPositionData;
import dev.arbiter.libs.packetevents.api.wrapper.PacketWrapper;

public final class WrapperPlayServerEntityPositionSync extends PacketWrapper {

    public WrapperPlayServerEntityPositionSync(PacketSendEvent event) {
        super(event);
    }

    public int getId() {
        return (int) values[0];
    }

    public EntityPositionData getValues() {
        return (EntityPositionData) values[1];
    }
}
