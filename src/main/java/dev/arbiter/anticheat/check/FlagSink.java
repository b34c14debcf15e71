package dev.arbiter.anticheat.check;

import dev.arbiter.anticheat.profile.PlayerState;

/**
 * Where a check's flags go. Implemented by the engine.
 *
 * <p>Every flag is routed through here rather than packaged by each check itself.
 */
public interface FlagSink {

    /**
     * Report a reading that cleared the floor and the streak gate, with a streak long
     * enough to alert.
     *
     * <p>Checks decide limits and report confidence. The sink decides what is said.
     *
     * @param tellStaff whether staff should be told about this streak now; see
     *     {@link BaseCheck#evaluate}.
     * @param required the floor in force when this crossed.
     */
    void raise(PlayerState state, BaseCheck check, CheckResult result,
               int streakLength, boolean punishable, boolean tellStaff,
               double required);

    /**
     * A flagged reading that is not, or not yet, alertable — recorded without it ever
     * becoming something staff may see.
     */
    void verbose(PlayerState state, CheckInfo check, CheckResult result, double required);

    /**
     * A check skipped, and for what reason, as counted by
     * {@link BaseCheck#skip(PlayerState, String)}. Does nothing by default.
     */
    default void blind(PlayerState state, CheckInfo check, String reason) {}

    /** Current server TPS. */
    double serverTps();
}
