/* Stand-in for the server's packet layer: entities left view; fields: entity ids. */
package dev.arbiter.libs.packetevents.api.wrapper.play.server;

import dev.arbiter.libs.packetevents.api.event.PacketSendEvent;
import dev.arbiter.libs.packetevents.api.wrapper.PacketWrapper;

public final class WrapperPlayServerDestroyEntities extends PacketWrapper {

    public WrapperPlayServerDestroyEntities(PacketSendEvent event) {
        super(event);
    }

    public int[] getEntityIds() {
        return (int[]) values[0];
    }
}
