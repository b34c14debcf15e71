package dev.arbiter.anticheat.physics;

import dev.arbiter.anticheat.math.Vec3;

/**
 * The outcome of resolving a movement against the world.
 *
 * @param actual     the displacement that was actually possible after collisions
 * @param collidedX  whether the x component was clamped
 * @param collidedY  whether the y component was clamped
 * @param collidedZ  whether the z component was clamped
 * @param onGround   whether the entity made contact with ground while moving down
 */
public record Collision(Vec3 actual, boolean collidedX, boolean collidedY, boolean collidedZ, boolean onGround) {
}
