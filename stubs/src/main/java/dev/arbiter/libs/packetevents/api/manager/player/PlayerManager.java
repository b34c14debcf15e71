/* Stand-in for the server's packet layer: sends packets to players. */
package dev.arbiter.libs.packetevents.api.manager.player;

import dev.arbiter.libs.packetevents.api.wrapper.PacketWrapper;

public interface PlayerManager {

    /** Sends a packet to a player without passing it to any listener. */
    void sendPacketSilently(Object player, PacketWrapper packet);
}
