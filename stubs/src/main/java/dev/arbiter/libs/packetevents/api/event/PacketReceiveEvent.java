/* Stand-in for the server's packet layer: a packet a player sent. */
package dev.arbiter.libs.packetevents.api.event;

import dev.arbiter.libs.packetevents.api.protocol.packettype.PacketTypeCommon;
import dev.arbiter.libs.packetevents.api.protocol.player.User;

public final class PacketReceiveEvent extends ProtocolPacketEvent {

    public PacketReceiveEvent(User user, PacketTypeCommon type, Object... values) {
        super(user, type, values);
    }
}
