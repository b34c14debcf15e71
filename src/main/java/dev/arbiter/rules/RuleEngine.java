/*
 * Scores one inference against every configured category rule. Disabled rules and categories whose
 * confidence is under the rule's threshold are skipped. Each remaining category adds confidence
 * times weight to the score, summed or maxed by mode. The strongest instant action and the highest
 * raw-confidence category are also kept, and the result counts as triggered once any category
 * fires.
 */
package dev.arbiter.rules;

import dev.arbiter.decision.PunishmentAction;
import dev.arbiter.inference.Category;
import dev.arbiter.inference.InferenceResult;

import java.util.Map;

/**
 * Evaluates per-category confidence scores against the configured rules.
 * Stateless and synchronous — pure arithmetic.
 */
public final class RuleEngine {

    public enum ScoreMode {
        /** Weighted sum of every firing category. */
        SUM,
        /** The single strongest weighted firing category. */
        MAX
    }

    private final Map<Category, Rule> rules;
    private final ScoreMode scoreMode;

    public RuleEngine(Map<Category, Rule> rules, ScoreMode scoreMode) {
        this.rules = rules;
        this.scoreMode = scoreMode;
    }

    public RuleEvaluation evaluate(InferenceResult inference) {
        double score = 0;
        PunishmentAction instant = PunishmentAction.NONE;
        Category top = null;
        // Starting at -1 lets a firing category with confidence 0 (possible when its threshold is
        // 0) still become the top category.
        double topConfidence = -1;

        for (Map.Entry<Category, Rule> entry : rules.entrySet()) {
            Rule rule = entry.getValue();
            if (!rule.enabled()) continue;

            double confidence = inference.score(entry.getKey());
            if (confidence < rule.threshold()) continue;

            double contribution = confidence * rule.weight();
            // With confidences 0.8 at weight 2 and 0.6 at weight 1, SUM gives 2.2 while MAX gives
            // 1.6.
            score = (scoreMode == ScoreMode.SUM) ? score + contribution : Math.max(score, contribution);

            if (rule.instant().isAtLeast(instant)) instant = rule.instant();

            // The strict comparison means a tie keeps whichever category the map yields first.
            if (confidence > topConfidence) {
                topConfidence = confidence;
                top = entry.getKey();
            }
        }

        return new RuleEvaluation(score, top != null, instant, top);
    }
}
