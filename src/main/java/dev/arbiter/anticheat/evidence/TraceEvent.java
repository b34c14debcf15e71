package dev.arbiter.anticheat.evidence;

/**
 * A discrete combat event, kept in its own ring apart from the per-tick
 * movement frames. {@code kind} is one of {@link #KIND_HURT},
 * {@link #KIND_DEATH} or {@link #KIND_HEALTH}.
 */
public record TraceEvent(long atMillis, int kind, int entityId, float value) {
    /** Sentinel entity id meaning the player itself. */
    public static final int SELF = -1;

    /**
     * Kind codes are plain ints. A new kind needs a value distinct from these.
     */
    public static final int KIND_HURT = 0;
    public static final int KIND_DEATH = 1;
    public static final int KIND_HEALTH = 2;
}
