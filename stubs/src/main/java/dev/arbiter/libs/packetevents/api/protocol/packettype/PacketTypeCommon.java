/* Stand-in for the server's packet layer: any packet type. */
package dev.arbiter.libs.packetevents.api.protocol.packettype;

public interface PacketTypeCommon {
}
