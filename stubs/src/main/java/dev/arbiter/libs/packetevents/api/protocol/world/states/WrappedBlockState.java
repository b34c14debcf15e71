/* Stand-in for the server's packet layer: block states, which it has no need to load. */
package dev.arbiter.libs.packetevents.api.protocol.world.states;

public final class WrappedBlockState {

    private WrappedBlockState() {
    }

    public static void ensureLoad() {
    }
}
