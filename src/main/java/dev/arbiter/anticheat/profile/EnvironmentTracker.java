/*
 * Holds one player's environment flags, movement attribute values, active effects and two tick
 * countdowns, which together decide how movement is interpreted. Each field is a separate volatile
 * or atomic value, so a reader may see some fields updated and others not yet. The riptide and
 * glide countdowns are armed by begin calls and drained by one tick call per game tick.
 * hasComplicatingCondition folds many fields into one answer, and reset clears the situational
 * state between uses.
 */
package dev.arbiter.anticheat.profile;

import dev.arbiter.anticheat.physics.Physics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Mutable view of the environment conditions, effects, and entity
 * relationships that change how movement must be interpreted.
 */
public final class EnvironmentTracker {

    /**
     * Maps an effect type name to its raw amplifier; ConcurrentHashMap rejects null keys, so
     * effect throws when given a null type.
     */
    private final Map<String, Integer> effects = new ConcurrentHashMap<>();
    /**
     * Remaining riptide ticks; atomic because begin and tick are read-modify-write updates that
     * may race.
     */
    private final AtomicInteger riptideTicks = new AtomicInteger();
    /**
     * Remaining glide ticks, counted like riptideTicks; it keeps recentlyGliding true after the
     * gliding flag drops.
     */
    private final AtomicInteger glideTicks = new AtomicInteger();

    private volatile boolean flying;
    private volatile boolean allowedFlight;
    /**
     * Either this or insideVehicle makes Uncertainty.unusable skip prediction entirely.
     */
    private volatile boolean gliding;
    private volatile boolean insideVehicle;
    private volatile boolean sneaking;
    private volatile boolean sprinting;
    private volatile boolean usingItem;
    private volatile boolean onClimbable;
    /**
     * inWater or inLava adds liquidUncertainty once in Uncertainty.tolerance, even when both are
     * set.
     */
    private volatile boolean inWater;
    private volatile boolean inLava;
    private volatile boolean inWeb;
    private volatile boolean bubbleColumnUp;
    private volatile boolean bubbleColumnDown;
    /**
     * Has no getter; inside this class only hasComplicatingCondition reads it.
     */
    private volatile boolean specialSurface;
    private volatile boolean touchingMotionClamp;
    private volatile boolean touchingLiquid;
    private volatile boolean touchingClimbable;
    private volatile boolean touchingHoney;
    private volatile boolean standingOnEntity;
    // The player's movement attribute values, starting from defaults.
    private volatile double gravityAttribute = 0.08;
    private volatile double movementSpeed = 0.1;
    private volatile double jumpStrength = Physics.JUMP_VELOCITY;
    private volatile double blockFriction = Physics.DEFAULT_FRICTION;
    private volatile double stepHeight = 0.6;
    private volatile double scaleAttribute = 1.0;
    private volatile int depthStrider;
    /**
     * Uncertainty.tolerance adds collisionUncertainty per contact but counts at most 3, so 5
     * contacts weigh the same as 3.
     */
    private volatile int touchingEntities;

    public void flying(boolean value) {
        this.flying = value;
    }

    public boolean flying() {
        return flying;
    }

    public void allowedFlight(boolean value) {
        this.allowedFlight = value;
    }

    public boolean allowedFlight() {
        return allowedFlight;
    }

    public void gliding(boolean value) {
        this.gliding = value;
    }

    public boolean gliding() {
        return gliding;
    }

    public void insideVehicle(boolean value) {
        this.insideVehicle = value;
    }

    public boolean insideVehicle() {
        return insideVehicle;
    }

    public void sneaking(boolean value) {
        this.sneaking = value;
    }

    public boolean sneaking() {
        return sneaking;
    }

    public void sprinting(boolean value) {
        this.sprinting = value;
    }

    public boolean sprinting() {
        return sprinting;
    }

    public void usingItem(boolean value) {
        this.usingItem = value;
    }

    public boolean usingItem() {
        return usingItem;
    }

    public void onClimbable(boolean value) {
        this.onClimbable = value;
    }

    public boolean onClimbable() {
        return onClimbable;
    }

    public void inWater(boolean value) {
        this.inWater = value;
    }

    public boolean inWater() {
        return inWater;
    }

    public void inLava(boolean value) {
        this.inLava = value;
    }

    public boolean inLava() {
        return inLava;
    }

    public void inWeb(boolean value) { this.inWeb = value; }
    public boolean inWeb() { return inWeb; }
    /**
     * Sets both directions in one call, though as two separate volatile writes a concurrent reader
     * may see one changed before the other.
     */
    public void bubbleColumn(boolean up, boolean down) { this.bubbleColumnUp = up; this.bubbleColumnDown = down; }
    public boolean bubbleColumnUp() { return bubbleColumnUp; }
    public boolean bubbleColumnDown() { return bubbleColumnDown; }
    public void specialSurface(boolean value) { this.specialSurface = value; }
    public void touchingMotionClamp(boolean value) { this.touchingMotionClamp = value; }
    public boolean touchingMotionClamp() { return touchingMotionClamp; }
    public void touchingLiquid(boolean value) { this.touchingLiquid = value; }
    public boolean touchingLiquid() { return touchingLiquid; }
    public void touchingClimbable(boolean value) { this.touchingClimbable = value; }
    public boolean touchingClimbable() { return touchingClimbable; }
    public void touchingHoney(boolean value) { this.touchingHoney = value; }
    public boolean touchingHoney() { return touchingHoney; }
    public void standingOnEntity(boolean value) { this.standingOnEntity = value; }
    public boolean standingOnEntity() { return standingOnEntity; }
    public void gravityAttribute(double value) { this.gravityAttribute = value; }
    public double gravityAttribute() { return gravityAttribute; }
    public void movementSpeed(double value) { this.movementSpeed = value; }
    public double movementSpeed() { return movementSpeed; }
    public void jumpStrength(double value) { this.jumpStrength = value; }
    public double jumpStrength() { return jumpStrength; }
    public void blockFriction(double value) { this.blockFriction = value; }
    public double blockFriction() { return blockFriction; }
    public void stepHeight(double value) { this.stepHeight = value; }
    public double stepHeight() { return stepHeight; }
    public void scaleAttribute(double value) { this.scaleAttribute = value; }
    public double scaleAttribute() { return scaleAttribute; }
    public void depthStrider(int value) { this.depthStrider = value; }
    public int depthStrider() { return depthStrider; }

    public void touchingEntities(int count) {
        this.touchingEntities = count;
    }

    public int touchingEntities() {
        return touchingEntities;
    }

    /** Record an effect by type name. */
    public void effect(String type, int amplifier) {
        // A repeat of the same type overwrites the earlier amplifier rather than keeping the
        // higher one.
        effects.put(type, amplifier);
    }

    /** Drop every effect. */
    public void clearEffects() { effects.clear(); }

    public boolean hasEffect(String type) {
        return effects.containsKey(type);
    }

    public int effectLevel(String type) {
        Integer amplifier = effects.get(type);
        // Turns the zero-based amplifier into a one-based level: amplifier 0 gives 1, amplifier 2
        // gives 3, and an absent effect gives 0.
        return amplifier == null ? 0 : amplifier + 1;
    }

    public void beginRiptide(int ticks) {
        // Keeps the longer countdown, so a shorter begin never cuts one short: with 10 left,
        // beginRiptide(4) stays at 10 and beginRiptide(15) makes it 15.
        riptideTicks.updateAndGet(current -> Math.max(current, ticks));
    }

    public void tickRiptide() {
        // Counts down by one and floors at zero, so ticks after expiry leave it at zero.
        riptideTicks.updateAndGet(current -> current > 0 ? current - 1 : 0);
    }

    public boolean riptiding() {
        return riptideTicks.get() > 0;
    }

    public void beginGlide(int ticks) {
        // Same max-merge rule as beginRiptide.
        glideTicks.updateAndGet(current -> Math.max(current, ticks));
    }

    public void tickGlide() {
        glideTicks.updateAndGet(current -> current > 0 ? current - 1 : 0);
    }

    public boolean recentlyGliding() {
        // The live flag covers the glide itself; the countdown extends the answer for the armed
        // number of ticks after the flag clears.
        return gliding || glideTicks.get() > 0;
    }

    /**
     * Whether any condition is present that an innocent player could be using
     * to move in a way the simulator cannot model precisely.
     */
    public boolean hasComplicatingCondition() {
        // Any single true term is enough; effects match by exact type name, so one recorded under
        // a different spelling or case does not count.
        return touchingLiquid || touchingMotionClamp || touchingClimbable || touchingHoney || standingOnEntity || recentlyGliding()
                || insideVehicle
                || riptiding()
                || specialSurface
                || hasEffect("LEVITATION")
                || hasEffect("SLOW_FALLING");
    }

    /**
     * Clears effects, both countdowns and the situational flags, but leaves allowedFlight,
     * sneaking, sprinting, usingItem, the attribute values, depthStrider and touchingEntities as
     * they were.
     */
    public void reset() {
        effects.clear();
        riptideTicks.set(0);
        glideTicks.set(0);
        flying = false;
        gliding = false;
        insideVehicle = false;
        onClimbable = false;
        inWater = false;
        inLava = false;
        inWeb = false;
        bubbleColumnUp = false;
        bubbleColumnDown = false;
        specialSurface = false;
        touchingMotionClamp = false;
        touchingLiquid = false;
        touchingClimbable = false;
        touchingHoney = false;
        standingOnEntity = false;
    }
}
