package dev.arbiter.filter;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Spam signals that need no word list.
 *
 * <p>Four independent signals:
 * <ul>
 *   <li><b>Shouting</b> &mdash; mostly-uppercase text.</li>
 *   <li><b>Character flood</b> &mdash; {@code aaaaaaaa}, one non-whitespace
 *       character repeated in a run.</li>
 *   <li><b>Word repetition</b> &mdash; one word, many times, within a
 *       single message ({@code free free free free}).</li>
 *   <li><b>Repeated message</b> &mdash; the same text sent over and over
 *       by one player.</li>
 * </ul>
 *
 * <p>Each returns a score, never a verdict. The highest one wins &mdash;
 * they are not summed.
 */
public final class Spam {

    /** Last messages remembered per player. */
    private static final int WINDOW = 6;

    /** How long a remembered message counts toward repeats. */
    private static final long WINDOW_MILLIS = 45_000L;

    /** Fewer letters than this and caps are not counted as shouting. */
    private static final int MIN_SHOUT_LENGTH = 8;

    /** Share of letters that must be uppercase. */
    private static final double SHOUT_RATIO = 0.75;

    /** Player histories kept before stale ones are swept. */
    private static final int SWEEP_ABOVE = 512;

    private record Seen(String squashed, long at) { }

    /**
     * Per-player history, bounded to {@link #WINDOW} messages and swept of
     * stale players once it grows past {@link #SWEEP_ABOVE} entries.
     */
    private final Map<UUID, Deque<Seen>> recent = new ConcurrentHashMap<>();

    /**
     * Scores an incoming message from a player. Side effect: remembers the
     * message for future repeat detection.
     *
     * @return a spam score in {@code [0, 1]}; 0 for a null or blank message
     */
    public double score(UUID player, String raw, long now) {

        if (raw == null || raw.isBlank()) {
            return 0d;
        }

        double worst = shouting(raw);
        worst = Math.max(worst, characterFlood(raw));
        worst = Math.max(worst, wordRepetition(raw));
        worst = Math.max(worst, repeatOf(player, raw, now));

        if (recent.size() > SWEEP_ABOVE) {
            sweep(now);
        }
        return worst;
    }

    /**
     * Evicts players whose newest remembered message is older than the window.
     */
    private void sweep(long now) {
        recent.entrySet().removeIf(e -> {

            Deque<Seen> window = e.getValue();

            synchronized (window) {
                Seen newest = window.peekLast();
                return newest == null || now - newest.at() > WINDOW_MILLIS;
            }
        });
    }

    /**
     * 0.6 when at least {@link #SHOUT_RATIO} of the letters are uppercase and
     * there are at least {@link #MIN_SHOUT_LENGTH} letters, else 0.
     */
    static double shouting(String raw) {
        int upper = 0;
        int letters = 0;

        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (Character.isLetter(c)) {
                letters++;
                if (Character.isUpperCase(c)) {
                    upper++;
                }
            }
        }

        if (letters < MIN_SHOUT_LENGTH) {
            return 0d;
        }

        double ratio = upper / (double) letters;

        return ratio >= SHOUT_RATIO ? 0.6d : 0d;
    }

    /** The longest run of one repeated character, such as {@code aaaaaaaa};
     * whitespace is excluded, or ordinary prose
     * would
     * count its double spaces. */
    static double characterFlood(String text) {

        int longest = 1;
        int run = 1;

        for (int i = 1; i < text.length(); i++) {
            if (text.charAt(i) == text.charAt(i - 1) && !Character.isWhitespace(text.charAt(i))) {
                run++;
                longest = Math.max(longest, run);
            } else {
                run = 1;
            }
        }

        if (longest >= 20) {
            return 0.9d;
        }
        if (longest >= 12) {
            return 0.75d;
        }
        if (longest >= 8) {
            return 0.6d;
        }
        return 0d;
    }

    /**
     * One word, many times, in one message, as in {@code free free free free}.
     *
     * <p>Needs at least four words; words shorter than two letters are not
     * counted.
     */
    static double wordRepetition(String text) {
        List<String> tokens = Obfuscation.words(text);
        if (tokens.size() < 4) {
            return 0d;
        }
        Map<String, Integer> counts = new HashMap<>();
        int most = 0;
        for (String token : tokens) {
            if (token.length() < 2) {
                continue;
            }
            most = Math.max(most, counts.merge(token, 1, Integer::sum));
        }
        if (most >= 6) {
            return 0.85d;
        }
        return most >= 4 ? 0.65d : 0d;
    }

    /**
     * The same message over and over, by the same player.
     *
     * <p>The comparison goes through {@link Obfuscation#sameness}, so resends
     * that differ only in spacing, casing, punctuation or repeated letters
     * still match.
     *
     * <p>One earlier match in the window scores 0.7, two score 0.85, three or
     * more 0.95.
     */
    private double repeatOf(UUID player, String raw, long now) {

        String squashed = Obfuscation.sameness(raw);
        Deque<Seen> window = recent.computeIfAbsent(player, k -> new ArrayDeque<>());

        int repeats = 0;

        synchronized (window) {
            window.removeIf(s -> now - s.at() > WINDOW_MILLIS);

            if (!squashed.isEmpty()) {
                for (Seen s : window) {
                    if (s.squashed().equals(squashed)) {
                        repeats++;
                    }
                }
                window.addLast(new Seen(squashed, now));
                while (window.size() > WINDOW) {
                    window.pollFirst();
                }
            }
        }

        if (repeats >= 3) {
            return 0.95d;
        }
        if (repeats == 2) {
            return 0.85d;
        }
        return repeats == 1 ? 0.7d : 0d;
    }

}
