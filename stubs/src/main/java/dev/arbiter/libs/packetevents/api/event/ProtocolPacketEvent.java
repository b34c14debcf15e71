/* Stand-in for the server's packet layer: one packet passing between a player and the server. */
package dev.arbiter.libs.packetevents.api.event;

import dev.arbiter.libs.packetevents.api.protocol.packettype.PacketTypeCommon;
import dev.arbiter.libs.packetevents.api.protocol.player.User;

public abstract class ProtocolPacketEvent {

    private final User user;
    private final PacketTypeCommon type;
    private final Object[] values;

    /** {@code values} are the packet's fields, in the order its wrapper documents. */
    protected ProtocolPacketEvent(User user, PacketTypeCommon type, Object... values) {
        this.user = user;
        this.type = type;
        this.values = values;
    }

    public User getUser() {
        return user;
    }

    public PacketTypeCommon getPacketType() {
        return type;
    }

    public Object[] getValues() {
        return values;
    }
}
