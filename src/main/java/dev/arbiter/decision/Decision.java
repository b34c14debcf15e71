package dev.arbiter.decision;

import dev.arbiter.inference.Category;

/**
 * The outcome of evaluating one message against the ladder.
 *
 * @param action          what to do, {@link PunishmentAction#NONE} if nothing
 * @param durationSeconds for MUTE/TEMPBAN; 0 for every other action
 * @param messageScore    the points this message added alone
 * @param totalPoints     the player's accumulated points after this message
 * @param category        the verdict category (for balance/audit context)
 * @param instant         true if the action came from an instant rule, not points
 * @param nextThreshold   points at which the next mute-or-worse rung applies (0 = none)
 * @param nextAction      what that rung does
 */
public record Decision(PunishmentAction action, long durationSeconds, double messageScore,
                       double totalPoints, Category category, boolean instant,
                       double nextThreshold, PunishmentAction nextAction) {

    /**
     * Everything but NONE is actionable, including the WARN that replaces a mute under the
     * warn-first rule.
     */
    public boolean actionable() {
        return action != PunishmentAction.NONE;
    }
}
