package dev.arbiter.inference;

import java.util.EnumMap;
import java.util.Map;

/**
 * What a provider returned for one message.
 *
 * <p>A score is present only when something fired; an absent category reads as
 * {@code 0.0}.
 */
public final class InferenceResult {

    /**
     * EMPTY is marked unavailable, which is what makes a fallback wrapper try its second provider.
     */
    public static final InferenceResult EMPTY = new InferenceResult(new EnumMap<>(Category.class), false);

    private final Map<Category, Double> scores;
    private final boolean available;

    public InferenceResult(Map<Category, Double> scores, boolean available) {
        // The map is kept without copying; cappedAt and merge build new maps instead of changing
        // it.
        this.scores = scores;
        this.available = available;
    }

    /** Score in {@code [0, 1]}; {@code 0.0} when nothing was reported for the category. */
    public double score(Category category) {
        Double v = scores.get(category);
        return v == null ? 0.0 : v;
    }

    /** {@code false} when no model could run, which matters to a fallback wrapper. */
    public boolean available() {
        return available;
    }

    /**
     * The same result with one category's score lowered to at most
     * {@code ceiling}; the other categories are untouched.
     */
    public InferenceResult cappedAt(Category category, double ceiling) {
        // Returns the same instance when no change is needed; the ceiling itself is not clamped.
        if (score(category) <= ceiling) {
            return this;
        }
        Map<Category, Double> copy = new EnumMap<>(scores);
        copy.put(category, ceiling);
        return new InferenceResult(copy, available);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The strongest reading either result has for each category. Max and not
     * sum, so a score never rises above what one reader gave it.
     */
    public static InferenceResult merge(InferenceResult a, InferenceResult b) {
        Map<Category, Double> combined = new EnumMap<>(Category.class);
        for (Category c : Category.values()) {
            // A missing score reads as 0, so a category absent from both results stays absent. For
            // example, 0.6 and 0.8 merge to 0.8.
            double v = Math.max(a.score(c), b.score(c));
            if (v > 0.0) {
                combined.put(c, v);
            }
        }
        // The merge is available if either input was.
        return new InferenceResult(combined, a.available() || b.available());
    }

    public static final class Builder {
        private final Map<Category, Double> scores = new EnumMap<>(Category.class);

        public Builder put(Category category, double score) {
            if (category != null) {
                // Keep scores in [0, 1]; repeated puts keep the highest.
                scores.merge(category, clamp(score), Math::max);
            }
            return this;
        }

        public InferenceResult build() {
            // A built result is always available, even when no score was put.
            return new InferenceResult(scores, true);
        }

        private static double clamp(double v) {
            if (v < 0) return 0;
            if (v > 1) return 1;
            return v;
        }
    }
}
