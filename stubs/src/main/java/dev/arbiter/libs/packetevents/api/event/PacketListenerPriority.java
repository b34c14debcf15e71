/* Stand-in for the server's packet layer: listener priorities. */
package dev.arbiter.libs.packetevents.api.event;

public enum PacketListenerPriority {
    NORMAL
}
