/* Stand-in for the server's packet layer: an entity flinched; fields: entity id. */
package dev.arbiter.libs.packetevents.api.wrapper.play.server;

import dev.arbiter.libs.packetevents.api.event.PacketSendEvent;
import dev.arbiter.libs.packetevents.api.wrapper.PacketWrapper;

public final class WrapperPlayServerHurtAnimation extends PacketWrapper {

    public WrapperPlayServerHurtAnimation(PacketSendEvent event) {
        super(event);
    }

    public int getEntityId() {
        return (int) values[0];
    }
}
