/* Stand-in for the server's packet layer: a packet's fields, read by its typed wrapper. */
package dev.arbiter.libs.packetevents.api.wrapper;

import dev.arbiter.libs.packetevents.api.event.ProtocolPacketEvent;

public abstract class PacketWrapper {

    protected final Object[] values;

    protected PacketWrapper(ProtocolPacketEvent event) {
        this.values = event.getValues();
    }

    protected PacketWrapper(Object... values) {
        this.values = values;
    }
}
