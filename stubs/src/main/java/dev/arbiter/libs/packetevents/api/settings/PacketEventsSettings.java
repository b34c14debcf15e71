/* Stand-in for the server's packet layer: its settings, none of which are read. */
package dev.arbiter.libs.packetevents.api.settings;

public final class PacketEventsSettings {
}
