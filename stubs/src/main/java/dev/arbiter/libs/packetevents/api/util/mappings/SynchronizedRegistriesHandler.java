/* Stand-in for the server's packet layer: registry mappings, which it has no need to load. */
package dev.arbiter.libs.packetevents.api.util.mappings;

public final class SynchronizedRegistriesHandler {

    private SynchronizedRegistriesHandler() {
    }

    public static void init() {
    }
}
