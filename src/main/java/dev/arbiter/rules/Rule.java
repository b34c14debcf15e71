package dev.arbiter.rules;

import dev.arbiter.decision.PunishmentAction;

/**
 * One category's rule: its threshold, its weight, and the action an instant
 * violation carries. Immutable.
 */
public record Rule(boolean enabled, double threshold, double weight, PunishmentAction instant) {

    /**
     * RuleEngine skips a disabled rule, so this one never fires or carries an instant action.
     */
    public static Rule disabled() {
        return new Rule(false, 1.0, 0, PunishmentAction.NONE);
    }
}
