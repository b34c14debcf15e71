package dev.arbiter.sync;

import java.util.UUID;

/** A bus that syncs nothing — used when networking is disabled or unavailable. */
public final class NoopSyncBus implements SyncBus {

    /**
     * Every call does nothing; nothing is sent and close has nothing to release.
     */
    @Override public void publishMute(UUID uuid, long durationSeconds) { }
    @Override public void publishUnmute(UUID uuid) { }
    @Override public void publishBan(UUID uuid) { }
    @Override public void publishChat(String json) { }
    @Override public void close() { }
}
