/* Stand-in for the server's packet layer: an attack; fields: entity id. */
package dev.arbiter.libs.packetevents.api.wrapper.play.client;

import dev.arbiter.libs.packetevents.api.event.PacketReceiveEvent;
import dev.arbiter.libs.packetevents.api.wrapper.PacketWrapper;

public final class WrapperPlayClientAttack extends PacketWrapper {

    public WrapperPlayClientAttack(PacketReceiveEvent event) {
        super(event);
    }

    public int getEntityId() {
        return (int) values[0];
    }
}
