/* Stand-in for the server's packet layer: its own listener, which ignores every packet. */
package dev.arbiter.libs.packetevents.api.manager;

import dev.arbiter.libs.packetevents.api.event.PacketListenerAbstract;
import dev.arbiter.libs.packetevents.api.event.PacketListenerPriority;

public final class InternalPacketListener extends PacketListenerAbstract {

    public InternalPacketListener() {
        super(PacketListenerPriority.NORMAL);
    }
}
