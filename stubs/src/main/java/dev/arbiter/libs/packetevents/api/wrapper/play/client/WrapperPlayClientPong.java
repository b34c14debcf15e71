/* Stand-in for the server's packet layer: the answer to a ping; fields: id. */
package dev.arbiter.libs.packetevents.api.wrapper.play.client;

import dev.arbiter.libs.packetevents.api.event.PacketReceiveEvent;
import dev.arbiter.libs.packetevents.api.wrapper.PacketWrapper;

public final class WrapperPlayClientPong extends PacketWrapper {

    public WrapperPlayClientPong(PacketReceiveEvent event) {
        super(event);
    }

    public int getId() {
        return (int) values[0];
    }
}
