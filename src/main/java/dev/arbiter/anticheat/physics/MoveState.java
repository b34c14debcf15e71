package dev.arbiter.anticheat.physics;

import dev.arbiter.anticheat.math.Vec3;

/**
 * Everything the simulation needs to know about an entity before it moves
 * for one tick.
 */
public record MoveState(
        Vec3 position,
        Vec3 velocity,
        float yaw,
        float pitch,
        float forwardInput,
        float strafeInput,
        boolean jumping,
        boolean sneaking,
        boolean sprinting,
        boolean usingItem,
        boolean onGround,
        double movementSpeed,
        double jumpStrength,
        double gravity,
        double stepHeight,
        double blockFriction,
        boolean inWater,
        boolean inLava,
        boolean inWeb,
        boolean onClimbable,
        boolean gliding,
        int levitationLevel,
        boolean slowFalling,
        int depthStrider,
        boolean bubbleColumnUp,
        boolean bubbleColumnDown,
        double width,
        double height) {

    /** The player's collision box at the start of the tick. */
    public Box boundingBox() {
        // The box is built from the foot position, so it spans from position.y up to position.y +
        // height.
        return Box.ofPlayer(position, width, height);
    }

    /** Copy with a fresh velocity and the given input. */
    public MoveState with(Vec3 newVelocity, float forward, float strafe, boolean jump, boolean sprint) {
        // Only velocity, forward and strafe input, jumping and sprinting change. Position,
        // onGround and every other field carry over as they are.
        return new MoveState(position, newVelocity, yaw, pitch, forward, strafe, jump,
                sneaking, sprint, usingItem, onGround, movementSpeed, jumpStrength, gravity, stepHeight,
                blockFriction, inWater, inLava, inWeb, onClimbable, gliding, levitationLevel, slowFalling,
                depthStrider, bubbleColumnUp, bubbleColumnDown, width, height);
    }
}
