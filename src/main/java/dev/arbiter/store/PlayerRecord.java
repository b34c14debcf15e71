package dev.arbiter.store;

import java.util.UUID;

/** A player's violation points and when they were last updated. */
public record PlayerRecord(UUID uuid, double points, long updatedMillis) {

    /**
     * A player with no stored record starts at zero points, stamped with the given time.
     */
    public static PlayerRecord empty(UUID uuid, long now) {
        return new PlayerRecord(uuid, 0, now);
    }
}
