package dev.arbiter.anticheat.predict;

import dev.arbiter.anticheat.math.Vec3;
import dev.arbiter.anticheat.physics.Blocks;
import dev.arbiter.anticheat.physics.MoveResult;
import dev.arbiter.anticheat.physics.MoveState;
import dev.arbiter.anticheat.physics.Simulator;
import dev.arbiter.anticheat.profile.PlayerState;
import dev.arbiter.anticheat.profile.VelocityEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Bounded predictive simulation.
 *
 * <p>For each discrete input across the cross product of starting-velocity
 * hypotheses and posture hypotheses, one tick is simulated. The smallest
 * distance to the observed position is the offset. The branch count is
 * bounded by {@link PredictSettings}.
 */
public final class Predictor {

    /**
     * Nine inputs: none, the four single axes and the four diagonals, with each component -1, 0 or
     * 1.
     */
    private static final float[][] INPUTS = {
            {0f, 0f},
            {1f, 0f}, {-1f, 0f}, {0f, 1f}, {0f, -1f},
            {1f, 1f}, {1f, -1f}, {-1f, 1f}, {-1f, -1f}
    };

    /**
     * Sizes the velocity cap, so it must match the largest posture array that postures() returns.
     */
    private static final int MAX_POSTURES = 4;
    private static final double MINIMUM_STEP_RISE = 0.001;

    private volatile PredictSettings settings;
    private volatile Uncertainty uncertainty;

    public Predictor(PredictSettings settings) {
        apply(settings);
    }

    public void apply(PredictSettings updated) {
        this.settings = updated;
        this.uncertainty = new Uncertainty(updated);
    }

    /**
     * Simulate every hypothesis from {@code base} and return the nearest
     * approach to {@code observed}. The result is {@link Prediction#INVALID}
     * when no prediction can be formed for this player right now.
     */
    public Prediction predict(PlayerState state, MoveState base, Vec3 observed, Blocks world) {
        // Each volatile field is read once, so a concurrent apply() cannot change the budget
        // partway through a call.
        PredictSettings active = this.settings;
        Uncertainty model = this.uncertainty;

        if (model.unusable(state)) {
            return Prediction.INVALID;
        }

        double tolerance = model.tolerance(state);
        int budget = active.maxBranches();

        List<Vec3> velocities = candidateVelocities(state, base, budget);

        // With a budget of zero nothing is simulated, and the offset stays Double.MAX_VALUE while
        // the result is still marked valid.
        double nearest = Double.MAX_VALUE;
        int explored = 0;

        boolean[][] postures = postures(base);

        velocityLoop:
        for (Vec3 velocity : velocities) {
            for (boolean[] posture : postures) {
                for (float[] input : INPUTS) {
                    // The budget is checked before each simulation, so explored never exceeds
                    // maxBranches.
                    if (explored >= budget) {
                        break velocityLoop;
                    }
                    explored++;

                    MoveState next = base.with(velocity, input[0], input[1], posture[0], posture[1]);
                    MoveResult result = Simulator.simulate(next, world);

                    double offset = result.position().distance(observed);
                    if (offset < nearest) {
                        nearest = offset;
                    }
                    // Stopping here means the reported offset is the first one within tolerance,
                    // not necessarily the smallest reachable one.
                    if (nearest <= tolerance) {
                        break velocityLoop;
                    }
                }
            }
        }

        return new Prediction(nearest, tolerance, explored, true);
    }

    /** Posture hypotheses worth distinguishing from the baseline. */
    private static boolean[][] postures(MoveState base) {
        // The second flag tries the current sprint state first, then its opposite.
        boolean keepSprint = base.sprinting();

        // In the air the first flag is only tried false, which halves the branches per velocity
        // from 36 to 18.
        if (!base.onGround()) {
            return new boolean[][] {
                    {false, keepSprint},
                    {false, !keepSprint}
            };
        }

        return new boolean[][] {
                {false, keepSprint},
                {true, keepSprint},
                {false, !keepSprint},
                {true, !keepSprint}
        };
    }

    /**
     * Starting-velocity hypotheses: the known velocity, a stepped
     * velocity when a step is plausible, and ambiguous velocity entries
     * that have not yet been acknowledged.
     */
    private static List<Vec3> candidateVelocities(PlayerState state, MoveState base, int budget) {
        Vec3 known = base.velocity();
        List<Vec3> out = new ArrayList<>(4);
        out.add(known);

        // On the ground, a rise up to the step height (plus 1e-6 slack) may be a step-up, so a
        // copy with vertical speed zeroed is tried as well.
        if (base.onGround() && known.y() > MINIMUM_STEP_RISE && known.y() <= base.stepHeight() + 1e-6) {
            out.add(new Vec3(known.x(), 0, known.z()));
        }

        // Each unacknowledged entry is added to every candidate present so far, including sums
        // from earlier entries, which gives combinations.
        List<VelocityEntry> pending = state.velocity().ambiguous(state.latency().lastAcknowledgedId());
        if (!pending.isEmpty()) {
            // With the default budget, 108 / (9 × 4) = 3 candidates. The floor of 1 never removes
            // the known or stepped velocities already added.
            int cap = Math.max(1, budget / (INPUTS.length * MAX_POSTURES));
            for (VelocityEntry entry : pending) {
                int size = out.size();
                // size is fixed beforehand, so sums made for this entry are not extended again by
                // the same entry.
                for (int i = 0; i < size && out.size() < cap; i++) {
                    out.add(out.get(i).add(entry.velocity()));
                }
                if (out.size() >= cap) {
                    break;
                }
            }
        }

        return out;
    }
}
