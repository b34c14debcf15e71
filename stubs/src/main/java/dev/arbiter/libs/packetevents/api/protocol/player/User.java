/* Stand-in for the server's packet layer: the connection a packet belongs to. */
package dev.arbiter.libs.packetevents.api.protocol.player;

import java.util.UUID;

public final class User {

    private final UUID uuid;

    public User(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }
}
