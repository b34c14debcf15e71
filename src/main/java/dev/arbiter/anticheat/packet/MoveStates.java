package dev.arbiter.anticheat.packet;

import dev.arbiter.anticheat.math.Vec3;
import dev.arbiter.anticheat.physics.MoveState;
import dev.arbiter.anticheat.physics.Simulator;
import dev.arbiter.anticheat.profile.EnvironmentTracker;
import dev.arbiter.anticheat.profile.PlayerState;

/**
 * Builds {@link MoveState} inputs for the predictor from a player's tracked state.
 */
public final class MoveStates {

    /**
     * Bounding box size for every MoveState built here. Width is fixed; height drops from 1.8 to
     * 1.5 whenever the environment reports sneaking.
     */
    private static final double PLAYER_WIDTH = 0.6;
    private static final double PLAYER_HEIGHT = 1.8;
    private static final double SNEAKING_HEIGHT = 1.5;

    private MoveStates() {}

    /**
     * A {@link MoveState} at the given position whose velocity is the simulator's
     * post-move velocity for the given displacement and its ground flag.
     */
    public static MoveState carried(PlayerState state, Vec3 position, Vec3 seedVelocity, boolean seedOnGround, boolean onGround) {
        // The simulator runs from the seed velocity and seed ground flag. Its post-move velocity
        // is then paired with the separate onGround flag, so the two flags may differ.
        Vec3 postMoveVelocity = Simulator.postMove(from(state, position, seedVelocity, seedOnGround));
        return from(state, position, postMoveVelocity, onGround);
    }

    /**
     * Build a {@link MoveState} from a player's current live fields, with the given
     * velocity and ground flag.
     */
    public static MoveState from(PlayerState state, Vec3 position, Vec3 velocity, boolean onGround) {
        EnvironmentTracker environment = state.environment();
        // The two floats after pitch are always 0 and the following boolean always false; none of
        // them come from tracked state.
        return new MoveState(
            position, velocity,
            state.rotation().yaw(), state.rotation().pitch(),
            0.0F, 0.0F, false,
            environment.sneaking(), environment.sprinting(), environment.usingItem(), onGround,
            environment.movementSpeed(), environment.jumpStrength(),
            environment.gravityAttribute(), environment.stepHeight(),
            environment.blockFriction(),
            environment.inWater(), environment.inLava(),
            environment.inWeb(), environment.onClimbable(), environment.gliding(),
            environment.effectLevel("LEVITATION"),
            environment.hasEffect("SLOW_FALLING"),
            environment.depthStrider(), environment.bubbleColumnUp(), environment.bubbleColumnDown(),
            PLAYER_WIDTH, environment.sneaking() ? SNEAKING_HEIGHT : PLAYER_HEIGHT);
    }
}
