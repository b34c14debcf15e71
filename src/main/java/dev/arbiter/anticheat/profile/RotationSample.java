package dev.arbiter.anticheat.profile;

/**
 * Rotation change over a single tick.
 */
public record RotationSample(float deltaYaw, float deltaPitch) {
}
