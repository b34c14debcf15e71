package dev.arbiter.sync;

import java.util.UUID;

/** Receives cross-server events delivered by a {@link SyncBus}. */
public interface SyncListener {

    /**
     * durationSeconds is 0 when the remote message carried no duration.
     */
    void onRemoteMute(UUID uuid, long durationSeconds);

    void onRemoteUnmute(UUID uuid);

    void onRemoteBan(UUID uuid);

    /** A chat line relayed from another node (single JSON argument). */
    void onRemoteChat(String json);
}
