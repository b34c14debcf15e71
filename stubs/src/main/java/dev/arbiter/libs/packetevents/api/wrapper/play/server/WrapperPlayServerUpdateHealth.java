/* Stand-in for the server's packet layer: the player's own health; fields: health. */
package dev.arbiter.libs.packetevents.api.wrapper.play.server;

import dev.arbiter.libs.packetevents.api.event.PacketSendEvent;
import dev.arbiter.libs.packetevents.api.wrapper.PacketWrapper;

public final class WrapperPlayServerUpdateHealth extends PacketWrapper {

    public WrapperPlayServerUpdateHealth(PacketSendEvent event) {
        super(event);
    }

    public float getHealth() {
        return (float) values[0];
    }
}
