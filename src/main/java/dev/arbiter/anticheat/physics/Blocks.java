package dev.arbiter.anticheat.physics;

import java.util.List;

/**
 * Where collision volumes come from for a simulated move.
 */
public interface Blocks {

    /** Every collision box, in world coordinates, that may obstruct movement inside {@code region}. */
    List<Box> collisionsIn(Box region);
}
