/* Stand-in for the server's packet layer: the family of movement packets. */
package dev.arbiter.libs.packetevents.api.wrapper.play.client;

import dev.arbiter.libs.packetevents.api.protocol.packettype.PacketType.Play.Client;
import dev.arbiter.libs.packetevents.api.protocol.packettype.PacketTypeCommon;

public final class WrapperPlayClientPlayerFlying {

    /**
     * Private in this stub, unlike the library's wrapper, which is built and read.
     */
    private WrapperPlayClientPlayerFlying() {
    }

    public static boolean isFlying(PacketTypeCommon type) {
        return type == Client.PLAYER_FLYING || type == Client.PLAYER_POSITION
                || type == Client.PLAYER_POSITION_AND_ROTATION || type == Client.PLAYER_ROTATION;
    }
}
