/* Stand-in for the server's packet layer: an entity moved by an offset; fields: entity id, dx, dy, dz. */
package dev.arbiter.libs.packetevents.api.wrapper.play.server;

import dev.arbiter.libs.packetevents.api.event.PacketSendEvent;
import dev.arbiter.libs.packetevents.api.wrapper.PacketWrapper;

public final class WrapperPlayServerEntityRelativeMove extends PacketWrapper {

    public WrapperPlayServerEntityRelativeMove(PacketSendEvent event) {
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
}
