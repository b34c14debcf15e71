package dev.arbiter.sync;

import java.util.UUID;

/**
 * Transport for cross-server events (mutes, unmutes, bans, chat). Messages
 * are fire-and-forget.
 */
public interface SyncBus extends AutoCloseable {

    void publishMute(UUID uuid, long durationSeconds);

    void publishUnmute(UUID uuid);

    void publishBan(UUID uuid);

    /** Broadcasts a chat line (single JSON argument). */
    void publishChat(String json);

    /**
     * Declared without throws Exception, so callers need not catch a checked exception on close.
     */
    @Override
    void close();
}
