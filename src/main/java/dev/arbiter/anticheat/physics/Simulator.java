/*
 * Predicts one tick of an entity's movement from a MoveState. applyPreMove adds input, jump,
 * elytra, climbing, bubble-column and cobweb effects to a working copy of the velocity.
 * Collisions.move then clips that velocity against the world, and applyPostMove applies drag,
 * gravity or levitation, and friction to whatever remains. The new position comes from the clipped
 * displacement, while the returned velocity is what carries into the next tick. postMove runs the
 * post-move phase alone.
 */
package dev.arbiter.anticheat.physics;

import dev.arbiter.anticheat.math.Maths;
import dev.arbiter.anticheat.math.MutableVec3;
import dev.arbiter.anticheat.math.Vec3;

/**
 * The movement simulation that predicts where an entity ends up given the
 * state before a tick and the input applied during it.
 *
 * <p>Order of operations:</p>
 * <ol>
 *   <li>{@link #applyPreMove} - input acceleration, climbing limits and other pre-collision modifiers;</li>
 *   <li>collision resolution against the world;</li>
 *   <li>{@link #applyPostMove} - drag, gravity, and block friction;</li>
 *   <li>epsilon snap.</li>
 * </ol>
 */
public final class Simulator {

    /** Acceleration applied to input while in water or lava. */
    private static final double FLUID_INPUT_ACCELERATION = 0.02;
    /** Acceleration scale on the ground for input; the friction cube divides it out. */
    private static final double FRICTION_REFERENCE = 0.216;

    private Simulator() {
    }

    /**
     * Applies only the post-move drag, gravity and friction to the state's
     * velocity, without input or collision handling.
     */
    public static Vec3 postMove(MoveState state) {
        // Works on a mutable copy of the components, so the state's own velocity is left
        // untouched.
        MutableVec3 velocity = new MutableVec3(state.velocity().x(), state.velocity().y(), state.velocity().z());
        applyPostMove(state, velocity);
        // Ends with the same snap step as simulate, so both paths agree on when small components
        // count as zero.
        velocity.clampTiny(Physics.MOTION_EPSILON);
        return velocity.toImmutable();
    }

    /** Simulate one full tick and return the resulting position and velocity. */
    public static MoveResult simulate(MoveState state, Blocks blocks) {
        MutableVec3 velocity = new MutableVec3(state.velocity().x(), state.velocity().y(), state.velocity().z());

        // Pre-move changes feed the collision test, so a jump or input on this tick already moves
        // the entity on this tick.
        applyPreMove(state, velocity);

        // Uses the start-of-tick box and the state's stepHeight; a blocked horizontal move may
        // become a step-up, whose displacement then includes the climb.
        Collision collision = Collisions.move(state.boundingBox(), velocity.toImmutable(),
                blocks, state.stepHeight());

        // Position advances by the clipped displacement, not by the raw velocity, so walls and
        // floors hold the entity back.
        Vec3 end = state.position().add(collision.actual());

        // A blocked axis loses its motion.
        if (collision.collidedX()) {
            velocity.x = 0;
        }
        if (collision.collidedZ()) {
            velocity.z = 0;
        }
        // Zeroing happens before post-move, so a landed entity still gets one tick of gravity:
        // with gravity 0.08 the returned y is -0.08 × 0.98 = -0.0784.
        if (collision.collidedY()) {
            velocity.y = 0;
        }

        applyPostMove(state, velocity);
        velocity.clampTiny(Physics.MOTION_EPSILON);

        // onGround comes from this tick's collision, while the friction in post-move used the
        // state's start-of-tick flag.
        return new MoveResult(end, velocity.toImmutable(), collision.onGround());
    }

    /** Pre-collision phase: input acceleration, climbing, bubble columns and cobweb limits. */
    private static void applyPreMove(MoveState state, MutableVec3 velocity) {
        // Gliding takes precedence over fluid, and fluid over walking, so exactly one input model
        // runs.
        if (state.gliding()) {
            applyElytra(state, velocity);
        } else if (state.inWater() || state.inLava()) {
            applyInput(state, velocity, FLUID_INPUT_ACCELERATION);
            if (state.jumping()) {
                velocity.y += 0.04; // swim-up impulse, applied only in fluid
            }
        } else {
            applyGroundInput(state, velocity);
        }

        // Climbing, bubble-column and cobweb limits run in this order after input, so the cobweb
        // clamp bounds the combined result.
        applyClimbable(state, velocity);
        applyBubbleColumn(state, velocity);

        if (state.inWeb()) {
            velocity.set(
                    Maths.clamp(velocity.x, -Physics.WEB_HORIZONTAL_CLAMP, Physics.WEB_HORIZONTAL_CLAMP),
                    Maths.clamp(velocity.y, -Physics.WEB_VERTICAL_CLAMP, Physics.WEB_VERTICAL_CLAMP),
                    Maths.clamp(velocity.z, -Physics.WEB_HORIZONTAL_CLAMP, Physics.WEB_HORIZONTAL_CLAMP));
        }
    }

    private static void applyGroundInput(MoveState state, MutableVec3 velocity) {
        // On the ground, acceleration is movementSpeed × 0.216 / friction³. With the default
        // friction 0.6 the cube is 0.216, so a speed of 0.1 stays 0.1; on ice (0.98) it drops to
        // about 0.023.
        double acceleration = state.onGround()
                ? state.movementSpeed() * FRICTION_REFERENCE / cube(state.blockFriction())
                : airAcceleration(state);

        applyInput(state, velocity, acceleration);

        // A jump replaces vertical velocity with jumpStrength rather than adding to it, and it
        // happens only from the ground.
        if (state.jumping() && state.onGround()) {
            velocity.y = state.jumpStrength();
            // A sprint jump pushes 0.2 along the facing: at yaw 0 it adds 0.2 to z, and at yaw 90
            // it subtracts 0.2 from x.
            if (state.sprinting()) {
                double yawRadians = state.yaw() * (Math.PI / 180.0);
                velocity.x -= Math.sin(yawRadians) * Physics.SPRINT_JUMP_BOOST;
                velocity.z += Math.cos(yawRadians) * Physics.SPRINT_JUMP_BOOST;
            }
        }
    }

    private static void applyPostMove(MoveState state, MutableVec3 velocity) {
        if (state.gliding()) {
            return; // elytra applies its own pre-move drag and lift
        }

        if (state.inWater()) {
            // Depth Strider eases horizontal drag, capped at level 3; the
            // vertical axis keeps the base drag. Water gravity is constant.
            double horizontalDrag = Physics.WATER_DRAG;
            // Level 1 gives 0.8 + 0.16/3 ≈ 0.853, and level 3 or higher gives 0.96.
            if (state.depthStrider() > 0) {
                double fraction = Math.min(3, state.depthStrider()) / 3.0;
                horizontalDrag = Physics.WATER_DRAG + (0.96 - Physics.WATER_DRAG) * fraction;
            }
            velocity.multiply(horizontalDrag, Physics.WATER_DRAG, horizontalDrag);
            velocity.y -= Physics.WATER_GRAVITY;
            return;
        }
        if (state.inLava()) {
            // Lava applies a single 0.5 drag to all three axes, with no Depth Strider easing.
            velocity.multiply(Physics.LAVA_DRAG);
            velocity.y -= Physics.LAVA_GRAVITY;
            return;
        }

        applyVerticalMotion(state, velocity);

        // Ground retention is block friction × 0.91, for example 0.6 × 0.91 = 0.546 on ordinary
        // blocks; in the air it is 0.91 alone.
        double retention = state.onGround()
                ? state.blockFriction() * Physics.HORIZONTAL_AIR_DRAG
                : Physics.HORIZONTAL_AIR_DRAG;
        velocity.x *= retention;
        velocity.z *= retention;
    }

    private static void applyVerticalMotion(MoveState state, MutableVec3 velocity) {
        if (state.levitationLevel() > 0) {
            // Levitation eases y 20% toward 0.05 per level instead of applying gravity: at level 2
            // from rest, y becomes 0.02, then 0.0196 after air drag.
            velocity.y += ((0.05 * state.levitationLevel()) - velocity.y) * 0.2;
        } else {
            // Slow falling replaces the state's gravity with 0.01, and only when not levitating.
            double gravity = state.slowFalling() ? Physics.SLOW_FALLING_GRAVITY : state.gravity();
            velocity.y -= gravity;
        }
        velocity.y *= Physics.AIR_DRAG;
    }

    private static void applyElytra(MoveState state, MutableVec3 velocity) {
        double pitchRadians = state.pitch() * (Math.PI / 180.0);
        // Squared on the next line. Level flight (pitch 0) gives 1, so y changes by 0.08 × (-1 +
        // 0.75) = -0.02; diving straight down (pitch 90) gives the full -0.08.
        double pitchCosSquared = Math.cos(pitchRadians);
        pitchCosSquared *= pitchCosSquared;
        velocity.y += Physics.ELYTRA_GRAVITY * (-1.0 + pitchCosSquared * Physics.ELYTRA_PITCH_COEFFICIENT);

        double yawRadians = state.yaw() * (Math.PI / 180.0);
        // Unit look vector from yaw and pitch. Its horizontal length equals |cos(pitch)|, which is
        // zero when looking straight up or down.
        double forwardX = -Math.sin(yawRadians) * Math.cos(pitchRadians);
        double forwardZ = Math.cos(yawRadians) * Math.cos(pitchRadians);
        double forwardY = -Math.sin(pitchRadians);

        double horizontalSpeed = Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
        double forwardHorizontal = Math.sqrt(forwardX * forwardX + forwardZ * forwardZ);

        // While falling, part of the descent is turned into speed along the look direction;
        // requiring forwardHorizontal above zero avoids dividing by zero at vertical pitch.
        if (velocity.y < 0 && forwardHorizontal > 0) {
            double converted = -velocity.y * pitchCosSquared * 0.04;
            velocity.y += converted * ((forwardY / forwardHorizontal) * 3.2 - 1.0);
            velocity.x += forwardX * converted / forwardHorizontal;
            velocity.z += forwardZ * converted / forwardHorizontal;
        }
        // Steers 10% of the way toward the look direction each tick, keeping the current
        // horizontal speed.
        if (forwardHorizontal > 0 && horizontalSpeed > 0) {
            velocity.x += (forwardX / forwardHorizontal * horizontalSpeed - velocity.x) * 0.1;
            velocity.z += (forwardZ / forwardHorizontal * horizontalSpeed - velocity.z) * 0.1;
        }

        // applyPostMove returns early when gliding, so this is the only drag applied: 0.99
        // horizontally and 0.98 vertically.
        velocity.multiply(Physics.ELYTRA_DRAG, 0.98, Physics.ELYTRA_DRAG);
    }

    private static void applyClimbable(MoveState state, MutableVec3 velocity) {
        // Otherwise horizontal speed is capped at 0.2 per tick and descent at 0.15 per tick.
        if (!state.onClimbable() || state.gliding()) {
            return;
        }
        velocity.x = Maths.clamp(velocity.x, -Physics.CLIMB_SPEED, Physics.CLIMB_SPEED);
        velocity.z = Maths.clamp(velocity.z, -Physics.CLIMB_SPEED, Physics.CLIMB_SPEED);
        velocity.y = Math.max(velocity.y, Physics.CLIMB_DESCEND_SPEED);
        // Sneaking cancels only downward motion, so the entity holds its height but can still
        // climb.
        if (state.sneaking() && velocity.y < 0.0) {
            velocity.y = 0.0;
        }
    }

    private static void applyBubbleColumn(MoveState state, MutableVec3 velocity) {
        // The upward column wins if both flags are set: up adds 0.1 capped at 1.8, and down
        // subtracts 0.03 floored at -0.9.
        if (state.bubbleColumnUp()) {
            velocity.y = Math.min(1.8, velocity.y + Physics.BUBBLE_COLUMN_UP);
        } else if (state.bubbleColumnDown()) {
            velocity.y = Math.max(-0.9,
                    velocity.y + Physics.BUBBLE_COLUMN_DOWN);
        }
    }

    /** Normalised input scaled by acceleration, rotated into the entity's facing. */
    private static void applyInput(MoveState state, MutableVec3 velocity, double acceleration) {
        double forward = state.forwardInput();
        double strafe = state.strafeInput();
        // With no input the velocity is left unchanged, so only later limits and drag act.
        if (forward == 0.0 && strafe == 0.0) {
            return;
        }

        // Sneaking and item use stack: both together scale input by 0.3 × 0.2 = 0.06.
        if (state.sneaking()) {
            forward *= Physics.SNEAK_MULTIPLIER;
            strafe *= Physics.SNEAK_MULTIPLIER;
        }
        if (state.usingItem()) {
            forward *= Physics.ITEM_USE_MULTIPLIER;
            strafe *= Physics.ITEM_USE_MULTIPLIER;
        }

        double magnitude = Math.sqrt(forward * forward + strafe * strafe);
        if (magnitude < 1.0e-4) {
            return;
        }

        // Only magnitudes above 1 are normalised. Forward and strafe both at 1 give √2, so each
        // becomes acceleration/√2 and diagonal input is no faster; input slowed below 1 is not
        // boosted.
        double scale = acceleration / Math.max(1.0, magnitude);
        forward *= scale;
        strafe *= scale;

        // Rotates the input by yaw: at yaw 0, forward maps to +z and strafe to +x.
        double yawRadians = state.yaw() * (Math.PI / 180.0);
        double sin = Math.sin(yawRadians);
        double cos = Math.cos(yawRadians);
        velocity.x += strafe * cos - forward * sin;
        velocity.z += forward * cos + strafe * sin;
    }

    private static double airAcceleration(MoveState state) {
        double base = Physics.AIR_ACCELERATION;
        // Sprinting raises airborne acceleration from 0.02 to 0.026.
        return state.sprinting() ? base * Physics.SPRINT_AIR_MULTIPLIER : base;
    }

    private static double cube(double value) {
        return value * value * value;
    }
}
