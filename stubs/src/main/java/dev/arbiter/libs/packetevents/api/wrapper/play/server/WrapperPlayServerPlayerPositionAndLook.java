/* Stand-in for the server's packet layer: the player teleported; fields: x, y, z. */
package dev.arbiter.libs.packetevents.api.wrapper.play.server;

import dev.arbiter.libs.packetevents.api.event.PacketSendEvent;
import dev.arbiter.libs.packetevents.api.wrapper.PacketWrapper;

public final class WrapperPlayServerPlayerPositionAndLook extends PacketWrapper {

    public WrapperPlayServerPlayerPositionAndLook(PacketSendEvent event) {
        super(event);
    }

    public double getX() {
        return (double) values[0];
    }

    public double getY() {
        return (double) values[1];
    }

    public double getZ() {
        return (double) values[2];
    }
}
