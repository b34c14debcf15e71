/* Stand-in for the server's packet layer: holds the one packet API in use. */
package dev.arbiter.libs.packetevents.api;

public final class PacketEvents {

    private static volatile PacketEventsAPI<?> api;

    private PacketEvents() {
    }

    public static void setAPI(PacketEventsAPI<?> value) {
        api = value;
    }

    /** The API set by the plug-in, or null before it does. */
    public static PacketEventsAPI<?> getAPI() {
        return api;
    }
}
