/*
 * Scores a chat message against a fixed table of regular expressions per category, built once in
 * the constructor. classify lowercases the message and tests every pattern of every category. It
 * combines the weights of the patterns that match into one score per category and passes the
 * nonzero ones to InferenceResult.Builder. The lexicon is only written while the object is being
 * built, so classify only reads it.
 */
package dev.arbiter.inference;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Heuristic local classifier — zero dependencies, runs entirely in-process.
 * Keyword + pattern lexicon, usable on its own or as the fallback when no
 * model is available.
 */
public final class LocalInferenceProvider implements InferenceProvider {

    private record Signal(Pattern pattern, double weight) {}

    /**
     * EnumMap iterates in Category declaration order, and a category with no put entry here never
     * gets a score.
     */
    private final Map<Category, List<Signal>> lexicon = new EnumMap<>(Category.class);

    public LocalInferenceProvider() {
        put(Category.TOXICITY,
                sig("\\b(idiot|moron|stupid|dumb|loser|pathetic|trash|garbage)\\b", 0.6),
                sig("\\b(shut up|get lost|nobody likes you)\\b", 0.7));

        put(Category.HARASSMENT,
                sig("\\b(kill yourself|kys)\\b", 0.98),
                sig("\\b(you should (die|leave))\\b", 0.85),
                sig("\\b(stop (talking|posting)|leave (the server|now))\\b", 0.5));

        put(Category.SEXUAL,
                sig("\\b(sex|nude|nsfw|porn)\\b", 0.7));

        put(Category.THREATS,
                sig("\\b(i('| a)m going to (kill|hurt|find) you)\\b", 0.95),
                sig("\\b(i know where you live)\\b", 0.9),
                sig("\\b(watch your back)\\b", 0.6));

        put(Category.SELF_HARM,
                sig("\\b(i want to die|end it all|hurt myself)\\b", 0.9));

        put(Category.SPAM,
                sig("(https?://|www\\.)\\S+", 0.4),
                sig("(.)\\1{6,}", 0.5), // same char repeated 7+ times
                sig("\\b(free robux|buy now|click here|free nitro|giveaway)\\b", 0.5));

        put(Category.ADVERTISING,
                sig("\\b(discord\\.(gg|io|me)|discord(app)?\\.com/invite)\\b", 0.9),
                // A bare IP, optionally with a port, is almost always a server address.
                sig("\\b(\\d{1,3}\\.){3}\\d{1,3}(:\\d{2,5})?\\b", 0.8),
                // A host another player could type into a server list.
                sig("\\b([a-z0-9-]{2,}\\.)+(net|com|org|gg|io|xyz|club|online|fun|store|pro)\\b", 0.55),
                sig("\\b(join|come play|check out|play on)\\b.{0,24}\\b(server|smp|realm|network|discord)\\b", 0.7));

        put(Category.CHEATING,
                sig("\\b(kill ?aura|aim ?bot|trigger ?bot|auto ?click\\w*|x ?ray)\\b", 0.8),
                sig("\\b(ghost|hacked|cheat|cracked) ?client\\b", 0.9),
                sig("\\b(fly ?hack\\w*|speed ?hack\\w*|no ?fall|nuker|freecam)\\b", 0.75));
    }

    @Override
    public String id() {
        return "local";
    }

    @Override
    public InferenceResult classify(String message) {
        if (message == null || message.isBlank()) {
            // EMPTY reports itself unavailable, unlike a built result with no matches, which is
            // available with no scores.
            return InferenceResult.EMPTY;
        }
        // Locale.ROOT keeps the lowercasing the same whatever the server's default locale is.
        String text = message.toLowerCase(Locale.ROOT);
        InferenceResult.Builder result = InferenceResult.builder();

        for (Map.Entry<Category, List<Signal>> entry : lexicon.entrySet()) {
            double score = 0.0;
            // Each pattern counts once however often it occurs, since find only asks for one
            // match; two TOXICITY matches at 0.6 and 0.7 give 1 − 0.4 × 0.3 = 0.88.
            for (Signal signal : entry.getValue()) {
                if (signal.pattern().matcher(text).find()) {
                    // Noisy-OR: each match independently raises confidence toward 1.
                    score = 1.0 - (1.0 - score) * (1.0 - signal.weight());
                }
            }
            // Zero scores are left out, and InferenceResult.score reads an absent category as 0.0.
            if (score > 0) {
                result.put(entry.getKey(), score);
            }
        }
        // build marks the result available even when nothing matched.
        return result.build();
    }

    private void put(Category category, Signal... signals) {
        // A second put for the same category replaces its signals rather than adding to them.
        lexicon.put(category, List.of(signals));
    }

    private static Signal sig(String regex, double weight) {
        return new Signal(Pattern.compile(regex, Pattern.CASE_INSENSITIVE), weight);
    }
}
