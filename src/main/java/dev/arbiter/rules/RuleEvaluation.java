package dev.arbiter.rules;

import dev.arbiter.decision.PunishmentAction;
import dev.arbiter.inference.Category;

/** The outcome of applying rules to one inference. */
public record RuleEvaluation(double score, boolean triggered, PunishmentAction instant, Category topCategory) {

    /**
     * Score is not consulted, only whether any rule fired or an instant action was set.
     */
    public boolean isClean() {
        return !triggered && instant == PunishmentAction.NONE;
    }
}
