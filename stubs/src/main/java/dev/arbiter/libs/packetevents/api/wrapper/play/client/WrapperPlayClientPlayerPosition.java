/* Stand-in for the server's packet layer: a move; fields: position. */
package dev.arbiter.libs.packetevents.api.wrapper.play.client;

import dev.arbiter.libs.packetevents.api.event.PacketReceiveEvent;
import dev.arbiter.libs.packetevents.api.util.Vector3d;
import dev.arbiter.libs.packetevents.api.wrapper.PacketWrapper;

public final class WrapperPlayClientPlayerPosition extends PacketWrapper {

    public WrapperPlayClientPlayerPosition(PacketReceiveEvent event) {
        super(event);
    }

    /**
     * Unlike the library's wrapper, this one reports no on-ground flag.
     */
    public Vector3d getPosition() {
        return (Vector3d) values[0];
    }
}
