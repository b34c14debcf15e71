/*
 * Result of one simulated tick: end position, carried velocity, ground contact.
 */
package dev.arbiter.anticheat.physics;

import dev.arbiter.anticheat.math.Vec3;

public record MoveResult(Vec3 position, Vec3 velocity, boolean onGround) {
}
