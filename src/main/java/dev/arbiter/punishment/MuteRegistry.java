package dev.arbiter.punishment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds active mutes in memory, keyed by a network identity string, with the
 * expiry as epoch millis ({@link Long#MAX_VALUE} for permanent).
 */
public final class MuteRegistry {

    /**
     * Concurrent map, so chat checks and punishments on different threads need no extra locking.
     */
    private final Map<String, Long> mutes = new ConcurrentHashMap<>();

    /** Mutes an identity. A non-positive duration means permanent. */
    public void mute(String network, long durationSeconds) {
        if (network == null) {
            return;
        }
        mutes.put(network, until(durationSeconds));
    }

    /**
     * Mutes an identity until an absolute epoch-millis time, where zero (or less)
     * means permanent.
     */
    public void muteUntil(String network, long expiresMillis) {
        if (network == null) {
            return;
        }
        // Zero or less is stored as Long.MAX_VALUE, which turns the store's 0 permanent marker
        // into this registry's one.
        mutes.put(network, expiresMillis <= 0 ? Long.MAX_VALUE : expiresMillis);
    }

    public void unmute(String network) {
        if (network != null) {
            mutes.remove(network);
        }
    }

    public boolean isMuted(String network) {
        if (network == null) {
            return false;
        }
        Long expires = mutes.get(network);
        if (expires == null) {
            return false;
        }
        // This is the only place an expired entry is removed, and only when it is checked at or
        // after its expiry; a mute put in its place meanwhile stays.
        if (System.currentTimeMillis() >= expires) {
            mutes.remove(network, expires);
            return false;
        }
        return true;
    }

    /** Seconds left on a finite mute, 0 if permanent or not muted. */
    public long remainingSeconds(String network) {
        if (network == null) {
            return 0L;
        }
        Long expires = mutes.get(network);
        if (expires == null || expires == Long.MAX_VALUE) {
            return 0L;
        }
        // Integer division truncates, so 1999 ms left reports 1 second; an expired but unchecked
        // entry reports 0, not a negative value.
        return Math.max(0L, (expires - System.currentTimeMillis()) / 1000L);
    }

    private static long until(long durationSeconds) {
        // Example: 60 seconds at now = 1,000,000 ms stores an expiry of 1,060,000.
        return durationSeconds <= 0 ? Long.MAX_VALUE : System.currentTimeMillis() + durationSeconds * 1000L;
    }
}
