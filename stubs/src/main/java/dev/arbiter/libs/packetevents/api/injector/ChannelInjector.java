/* Stand-in for the server's packet layer: its hook into the network pipeline. */
package dev.arbiter.libs.packetevents.api.injector;

public interface ChannelInjector {

    void uninject();
}
