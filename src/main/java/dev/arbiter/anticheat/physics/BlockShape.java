package dev.arbiter.anticheat.physics;

import java.util.List;

/**
 * The collision facts for a single block.
 *
 * @param collisions the colliding volumes; empty for air
 * @param solid      whether the block occludes movement
 * @param material   the identifier of the material
 */
public record BlockShape(List<Box> collisions, boolean solid, String material) {

    /** Shape of air: no collision volumes, not solid. */
    public static final BlockShape AIR = new BlockShape(List.of(), false, "air");

    /**
     * Material defaults to "unknown" when the caller has only the collision volumes and the
     * solidity.
     */
    public BlockShape(List<Box> collisions, boolean solid) {
        this(collisions, solid, "unknown");
    }
}
