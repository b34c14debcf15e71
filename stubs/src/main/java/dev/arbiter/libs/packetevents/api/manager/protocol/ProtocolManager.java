/* Stand-in for the server's packet layer: protocol details, none of which are read. */
package dev.arbiter.libs.packetevents.api.manager.protocol;

public interface ProtocolManager {
}
