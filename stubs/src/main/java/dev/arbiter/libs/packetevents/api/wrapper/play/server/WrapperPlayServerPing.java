/* Stand-in for the server's packet layer: a ping the player answers with a pong of the same id. */
package dev.arbiter.libs.packetevents.api.wrapper.play.server;

import dev.arbiter.libs.packetevents.api.wrapper.PacketWrapper;

public final class WrapperPlayServerPing extends PacketWrapper {

    public WrapperPlayServerPing(int id) {
        super(id);
    }

    public int getId() {
        return (int) values[0];
    }
}
