package dev.arbiter.anticheat.physics;

/**
 * Gravity, drag and environment constants. Values are per tick.
 */
public final class Physics {

    /** Base vertical drag applied to fall speed each tick. */
    public static final double AIR_DRAG = 0.98;
    /** Base airborne horizontal drag before block friction applies. */
    public static final double HORIZONTAL_AIR_DRAG = 0.91;

    /** Vertical velocity granted by a standing jump. */
    public static final double JUMP_VELOCITY = 0.42;
    /** Extra horizontal velocity granted by a sprint jump. */
    public static final double SPRINT_JUMP_BOOST = 0.2;

    /** The default block friction. */
    public static final double DEFAULT_FRICTION = 0.6;
    /**
     * Ground retention per tick is friction times 0.91, so higher values keep more speed. The
     * default 0.6 keeps 0.546 of horizontal velocity each tick.
     */
    public static final double ICE_FRICTION = 0.98;
    public static final double BLUE_ICE_FRICTION = 0.989;
    public static final double SLIME_FRICTION = 0.8;

    /** Airborne acceleration applied to input. */
    public static final double AIR_ACCELERATION = 0.02;
    /** Multiplier on the airborne acceleration while sprinting. */
    public static final double SPRINT_AIR_MULTIPLIER = 1.3;

    /** Factor applied to input movement while sneaking. */
    public static final double SNEAK_MULTIPLIER = 0.3;
    /** Factor applied to input movement while using items (eating, blocking). */
    public static final double ITEM_USE_MULTIPLIER = 0.2;

    /** Fluid drag and gravity. */
    public static final double WATER_DRAG = 0.8;
    /**
     * Fluid gravity is subtracted after fluid drag, every tick, regardless of the current speed.
     */
    public static final double WATER_GRAVITY = 0.02;
    public static final double LAVA_DRAG = 0.5;
    public static final double LAVA_GRAVITY = 0.02;

    /** Climbing speed limits. */
    public static final double CLIMB_SPEED = 0.2;
    /**
     * This is negative: it is the fastest allowed descent while on a climbable block.
     */
    public static final double CLIMB_DESCEND_SPEED = -0.15;

    /** Cobweb velocity limits. */
    public static final double WEB_HORIZONTAL_CLAMP = 0.25;
    /**
     * Web limits clamp each axis symmetrically around zero, and vertical is far tighter than
     * horizontal.
     */
    public static final double WEB_VERTICAL_CLAMP = 0.05;

    /** Bubble-column vertical impulses per tick. */
    public static final double BUBBLE_COLUMN_DOWN = -0.03;
    /**
     * The up impulse adds and the down impulse subtracts each tick. The simulator caps the results
     * at 1.8 and -0.9.
     */
    public static final double BUBBLE_COLUMN_UP = 0.1;

    /** Slow-falling and elytra. */
    public static final double SLOW_FALLING_GRAVITY = 0.01;
    /**
     * ELYTRA_DRAG applies to X and Z only. Vertical glide drag is a fixed 0.98 in the simulator.
     */
    public static final double ELYTRA_GRAVITY = 0.08;
    public static final double ELYTRA_DRAG = 0.99;
    public static final double ELYTRA_PITCH_COEFFICIENT = 0.75;

    /** Below this speed a tiny drifting component is snapped to zero. */
    public static final double MOTION_EPSILON = 0.003;

    /** Milliseconds per tick. */
    public static final double TICK_MILLIS = 50.0;

    private Physics() {
    }
}
