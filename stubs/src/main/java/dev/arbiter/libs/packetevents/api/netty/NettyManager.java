/* Stand-in for the server's packet layer: network details, none of which are read. */
package dev.arbiter.libs.packetevents.api.netty;

public interface NettyManager {
}
