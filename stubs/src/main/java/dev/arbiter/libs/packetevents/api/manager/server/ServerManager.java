/* Stand-in for the server's packet layer: server details, none of which are read. */
package dev.arbiter.libs.packetevents.api.manager.server;

public interface ServerManager {
}
