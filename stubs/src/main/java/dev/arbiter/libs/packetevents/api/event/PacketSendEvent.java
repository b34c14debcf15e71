/* Stand-in for the server's packet layer: a packet the server sends a player. */
package dev.arbiter.libs.packetevents.api.event;

import dev.arbiter.libs.packetevents.api.protocol.packettype.PacketTypeCommon;
import dev.arbiter.libs.packetevents.api.protocol.player.User;

public final class PacketSendEvent extends ProtocolPacketEvent {

    public PacketSendEvent(User user, PacketTypeCommon type, Object... values) {
        super(user, type, values);
    }
}
