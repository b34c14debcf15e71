package dev.arbiter.filter;

import dev.arbiter.inference.Category;
import dev.arbiter.inference.InferenceResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The deterministic first layer of the filter pipeline.
 *
 * <p>Three kinds of fixed-weight evidence are checked:
 *
 * <ul>
 *   <li><b>Banned phrases</b> &mdash; matched on word boundaries against the
 *       folded message from {@link Obfuscation#plain}.</li>
 *   <li><b>Signals</b> &mdash; regular expressions run against the lowercased
 *       message and, where it differs, the folded one.</li>
 *   <li><b>Roots</b> &mdash; terms matched with their obfuscation stripped:
 *       a short root as the start of a word from {@link Obfuscation#words},
 *       a longer one as a substring of {@link Obfuscation#squash}. Allowed
 *       terms excuse a match they fully cover.</li>
 * </ul>
 */
public final class PreFilter {

    /**
     * A term matched with its obfuscation stripped.
     *
     * @param text     the term to match
     * @param category the filter category this tilts toward
     * @param score    the tilt's weight
     */
    public record Root(String text, Category category, double score) { }

    private record Compiled(String collapsed, String word, Category category, double score, boolean brief) { }

    /**
     * Roots at or under this length match only at the start of a word, never
     * as substrings; longer roots match embedded.
     */
    private static final int BRIEF_ROOT = 3;



    private final List<String> phrases;

    private final Category wordCategory;
    private final double wordScore;

    private final List<Signal> signals;

    private final List<Compiled> roots;

    private final List<String> allowed;
    private final List<String> allowedWords;

    /**
     * Compiles the term lists once, folding each phrase the same way the
     * message is folded so both map onto one comparison form.
     *
     * @param words        banned terms
     * @param wordCategory the category a banned-term hit charges to
     * @param wordScore    the weight of such a hit
     * @param signals      compiled expressions
     * @param roots        terms matched with obfuscation stripped
     * @param allowWords   terms whose match excuses a root they cover
     */
    public PreFilter(Set<String> words,
                     Category wordCategory,
                     double wordScore,
                     List<Signal> signals,
                     List<Root> roots,
                     Set<String> allowWords) {

        List<String> compiled = new ArrayList<>();
        for (String phrase : words) {
            String folded = words(phrase);
            if (!folded.isEmpty()) {
                compiled.add(folded);
            }
        }
        this.phrases = compiled;
        this.wordCategory = wordCategory;
        this.wordScore = wordScore;
        this.signals = signals;

        List<Compiled> compiledRoots = new ArrayList<>();

        for (Root root : roots) {
            String collapsed = Obfuscation.squash(root.text());
            String w = Obfuscation.word(root.text());
            if (collapsed.isEmpty() || w.isEmpty()) {
                continue;
            }
            compiledRoots.add(new Compiled(collapsed, w, root.category(), root.score(), w.length() <= BRIEF_ROOT));
        }
        this.roots = compiledRoots;

        List<String> allow = new ArrayList<>();
        List<String> allowWordForms = new ArrayList<>();

        for (String term : allowWords) {
            String collapsed = Obfuscation.squash(term);
            if (!collapsed.isEmpty()) {
                allow.add(collapsed);
            }
            String w = Obfuscation.word(term);
            if (!w.isEmpty()) {
                allowWordForms.add(w);
            }
        }
        this.allowed = allow;
        this.allowedWords = allowWordForms;

    }

    /** The category matched banned words charge to. */
    public Category wordCategory() {
        return wordCategory;
    }

    /**
     * The outcome of a scan: the score it produced and whether a banned
     * phrase was among the hits, as opposed to only a signal or a root.
     *
     * @param result        the tilt the scan produced (empty when nothing hit)
     * @param bannedPhrase  whether a banned phrase matched
     */
    public record Scan(InferenceResult result, boolean bannedPhrase) {

        static final Scan NOTHING = new Scan(InferenceResult.EMPTY, false);
    }

    /**
     * Scans a message, returning the fixed-weight categories it trips, or
     * {@link Scan#NOTHING} when none hit.
     */
    public Scan scan(String raw) {

        if (raw == null || raw.isBlank()) {
            return Scan.NOTHING;
        }

        InferenceResult.Builder tilt = InferenceResult.builder();

        boolean any = false;
        boolean bannedPhrase = false;
        String message = Obfuscation.plain(raw);

        if (!phrases.isEmpty()) {
            String padded = " " + words(message) + " ";
            scan:

            for (String phrase : phrases) {
                if (padded.contains(" " + phrase + " ")) {
                    tilt.put(wordCategory, wordScore);
                    any = true;
                    bannedPhrase = true;
                    break scan;
                }

            }
        }

        String lowered = raw.toLowerCase(Locale.ROOT);
        boolean foldedDiffers = !message.equals(lowered);

        for (Signal signal : signals) {
            if (signal.pattern().matcher(lowered).find()
                    || (foldedDiffers && signal.pattern().matcher(message).find())) {
                tilt.put(signal.category(), signal.score());
                any = true;
            }
        }

        if (roots.isEmpty()) {
            return any ? new Scan(tilt.build(), bannedPhrase) : Scan.NOTHING;
        }

        String squashed = Obfuscation.squash(raw);
        String asF = Obfuscation.squashPhAsF(raw);
        List<String> words = null;

        for (Compiled root : roots) {
            boolean hit;
            if (root.brief()) {
                if (words == null) {
                    words = Obfuscation.words(raw);
                }
                hit = startsAnyWord(words, root.word());
            } else {
                hit = hits(squashed, root.collapsed()) || hits(asF, root.collapsed());
            }
            if (hit) {
                tilt.put(root.category(), root.score());
                any = true;
            }
        }

        return any ? new Scan(tilt.build(), bannedPhrase) : Scan.NOTHING;
    }

    /**
     * Whether any word in the message starts with the root and is not
     * excused by an allowed word.
     */
    private boolean startsAnyWord(List<String> words, String root) {
        for (String word : words) {
            if (!word.startsWith(root)) {
                continue;
            }
            if (!excusedWord(word, root.length())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the word starts with an allowed word that is longer than the
     * root it would excuse.
     */
    private boolean excusedWord (String word, int rootLength) {
        for (String a : allowedWords) {
            if (a.length() > rootLength && word.startsWith(a)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the root appears in the text at a position no allowed term
     * fully covers.
     */
    private boolean hits(String text, String root) {
        if (text.isEmpty()) {
            return false;
        }
        for (int i = text.indexOf(root); i >= 0; i = text.indexOf(root, i + 1)) {
            if (!excused(text, i, i + root.length())) {
                return true;
            }
        }
        return false;
    }

    private boolean excused(String text, int from, int to) {
        for (String a : allowed) {
            for (int i = text.indexOf(a); i >= 0; i = text.indexOf(a, i + 1)) {
                if (i <= from && i + a.length() >= to) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String words(String raw) {
        return raw.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    public record Signal(Pattern pattern, Category category, double score) { }

}
