package dev.arbiter.anticheat.evidence;

/**
 * One sample of a player's movement state.
 *
 * <p>{@link #flags()} packs the ground, posture, and movement-state booleans.
 * {@link #attackTargetId()} is {@link #NO_ATTACK} when the player did not
 * attack on this frame.</p>
 */
public record TraceFrame(long atMillis, double x, double y, double z, float yaw, float pitch,
        float offsetBlocks, float toleranceBlocks, int rttMillis, int airTicks, int flags,
        int attackTargetId) {

    /** {@link #attackTargetId()} value meaning the player did not attack on this frame. */
    public static final int NO_ATTACK = -1;

    // Flag bits for {@link #flags()}.
    public static final int FLAG_ON_GROUND = 1;
    /**
     * Each flag is a distinct power of two, so flags combine with OR. MovementTrace compares whole
     * flag words, so any change keeps a frame.
     */
    public static final int FLAG_GROUND_KNOWN = 2;
    public static final int FLAG_TELEPORT = 4;
    public static final int FLAG_SPRINTING = 8;
    public static final int FLAG_SNEAKING = 16;
    public static final int FLAG_GLIDING = 32;
    public static final int FLAG_FLYING = 64;
    public static final int FLAG_IN_WATER = 128;
    public static final int FLAG_IN_LAVA = 256;
    public static final int FLAG_CLIMBING = 512;
    public static final int FLAG_USING_ITEM = 1024;
    public static final int FLAG_IN_VEHICLE = 2048;
    public static final int FLAG_RIPTIDING = 4096;
    /** A swing was noted for this frame. */
    public static final int FLAG_SWUNG = 8192;
}
