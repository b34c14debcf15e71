package dev.arbiter.filter;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Text normalization: undoing the tricks used to spell a word around a filter.
 *
 * <p>Two representations are produced from a raw chat line:
 *
 * <ul>
 *   <li>{@link #plain(String)} keeps word boundaries and only neutralizes
 *       presentation (case, combining marks, control and format characters,
 *       lookalike characters) &mdash; the right input for the phrase and
 *       pattern filters, where a word must survive as a word, not melt into
 *       letters.</li>
 *   <li>{@link #squash(String)} collapses everything &mdash; punctuation,
 *       spaces, repeated letters &mdash; so {@code f.r.e.e} and
 *       {@code f r e e} both read the same. Used to match banned words
 *       fuzzily.</li>
 * </ul>
 *
 * <p>Whitespace is only squeezed, never deleted, so {@code i hate you} keeps
 * its words.
 */
public final class Obfuscation {

    private Obfuscation() { }

    /**
     * Replacement pairs applied by {@link #art(String)}, before normalization,
     * when the text holds art-like symbols.
     */
    private static final String[][] ART = {
            {"|\\/|", "m"},
            {"/\\/\\", "m"},
            {"\\/\\/", "w"},
            {"|\\|", "n"},
            {"|-|", "h"},
            {"|_|", "u"},
            {"|<", "k"},
            {"|)", "d"},
            {"|3", "b"},
            {"><", "x"},
            {"()", "o"},
            {"[]", "o"},
            {"/\\", "a"},
            {"\\/", "v"},
    };

    /** Single characters that expand to replacement text. */
    private static final String[][] EXPANSIONS = {
            {"ß", "ss"},
            {"æ", "ae"},
            {"œ", "oe"},
    };

    /** Single-character substitutions applied after decomposition. */
    private static final Map<Character, Character> LOOKALIKE = new HashMap<>();
    static {
        lookalikes("авсеһіјкмнорѕтхуԁԛԝгьѵ",
                   "abcehijkmhopstxydqwrbv");
        lookalikes("αβγδεζηικμνορστυχως",
                   "abydeznikuvopotuxws");
        lookalikes("øđłħıŧƀɨʉɇȼɍɏƶǥɉ",
                   "odlhitbiuecryzgj");
        lookalikes("ᴀʙᴄᴅᴇꜰɢʜɪᴊᴋʟᴍɴᴏᴘʀᴛᴜᴠᴡʏᴢ",
                   "abcdefghijklmnoprtuvwyz");
        lookalikes("ꜱꞯ", "sq");
        lookalikes("ɐɔǝɟƃɥᴉɾʞɯɹʇʌʍʎ",
                   "acefghijkmrtvwy");
        lookalikes("·•∙⋅‧・◦∘", "........");
    }

    private static void lookalikes(String symbols, String letters) {
        if (symbols.length() != letters.length()) {
            throw new IllegalStateException("Lookalike row " + symbols + " does not match " + letters);
        }
        for (int i = 0; i < symbols.length(); i++) {
            LOOKALIKE.put(symbols.charAt(i), letters.charAt(i));
        }
    }

    /**
     * The full normalized string, word boundaries kept. Lowercased, with
     * combining marks, control and format characters removed and runs of
     * whitespace collapsed to a single space.
     */
    public static String plain(String raw) {
        if (raw == null || raw.isEmpty()) {
            return "";
        }

        String norm = Normalizer.normalize(art(raw.toLowerCase(Locale.ROOT)), Normalizer.Form.NFKD);

        StringBuilder sb = new StringBuilder(norm.length());
        for (int i = 0; i < norm.length(); i++) {
            char c = norm.charAt(i);
            if (Character.isWhitespace(c)) {
                sb.append(' ');                 // \t \n  →  space
                continue;
            }
            char l = Character.toLowerCase(c);
            if (ignorable(l)) {
                continue;                       // combining marks, control, format
            }
            String expansion = expansion(l);
            if (expansion != null) {
                sb.append(expansion);
            } else {
                Character look = LOOKALIKE.get(l);
                sb.append(look == null ? l : look);
            }
        }

        return squeezeSpaces(sb);
    }

    /**
     * Collapses everything except useful characters, for fuzzy word matching: distinct-adjacent letters + a fixed set
     * of leetspeak symbols.
     */
    public static String squash(String raw) {
        String plain = plain(raw);
        StringBuilder out = new StringBuilder(plain.length());
        char prev = 0;
        for (int i = 0; i < plain.length(); i++) {
            char m = leet(plain.charAt(i));
            if (m == 0 || m == prev) {
                continue;
            }
            out.append(m);
            prev = m;
        }
        return out.toString();
    }

    /**
     * Like {@link #plain(String)}, but leetspeak symbols are read back to
     * letters and every other symbol drops to a space, so a word cannot be
     * smuggled across a punctuation mark.
     */
    public static String letters(String raw) {
        String plain = plain(raw);
        StringBuilder out = new StringBuilder(plain.length());
        for (int i = 0; i < plain.length(); i++) {
            char c = plain.charAt(i);
            if (c >= 'a' && c <= 'z') {
                out.append(c);
                continue;
            }
            char m = leet(c);
            out.append(m == 0 ? ' ' : m);
        }
        return squeezeSpaces(out);
    }

    /**
     * The words of the message after leetspeak symbols are read back as
     * letters, lowercased and dropping symbols to spaces.
     *
     * <p>Runs of single letters are joined back into one word, so
     * {@code h.e.l.l} or {@code f r e e}, which a symbol-stripping split
     * tokenizes as single letters, still come out as words.
     */
    public static List<String> words(String raw) {
        String letters = letters(raw);
        if (letters.isEmpty()) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        StringBuilder run = new StringBuilder();
        for (String token : letters.split(" ")) {
            if (token.isEmpty()) {
                continue;
            }
            if (token.length() == 1) {
                run.append(token);   // a spelled-out word: r e d  ->  red
                continue;
            }
            flush(run, out);
            out.add(token);
        }
        flush(run, out);
        return out;
    }

    /** The message as a single word, for checks that must not span spaces. */
    public static String word(String raw) {
        return letters(raw).replace(" ", "");
    }

    /**
     * A form of the message for spotting the same text typed over and over.
     *
     * <p>Only letters and digits survive, digits read back through the
     * leetspeak table; spacing, casing, punctuation and repeated letters are
     * dropped.
     */
    public static String sameness(String raw) {
        String plain = plain(raw);
        StringBuilder out = new StringBuilder(plain.length());
        char prev = 0;
        for (int i = 0; i < plain.length(); i++) {
            char c = plain.charAt(i);
            char unit = (c >= 'a' && c <= 'z') ? c
                      : (c >= '0' && c <= '9') ? leet(c) : 0;
            if (unit == 0 || unit == prev) {
                continue;
            }
            out.append(unit);
            prev = unit;
        }
        return out.toString();
    }

    private static void flush(StringBuilder run, List<String> out) {
        if (run.length() > 0) {
            out.add(run.toString());
            run.setLength(0);
        }
    }

    public static String squashPhAsF(String raw) {
        String s = squash(raw);
        return s.contains("ph") ? s.replace("ph", "f") : "";
    }

    private static String art(String raw) {
        boolean maybe = false;
        for (int i = 0; i < raw.length() && !maybe; i++) {
            char c = raw.charAt(i);
            maybe = c == '\\' || c == '/' || c == '|'
                 || c == '(' || c == '[' || c == '<' || c == '>';
        }
        if (!maybe) {
            return raw;
        }
        String out = raw;
        for (String[] pair : ART) {
            if (out.contains(pair[0])) {
                out = out.replace(pair[0], pair[1]);
            }
        }
        return out;
    }

    private static String expansion(char c) {
        for (String[] pair : EXPANSIONS) {
            if (pair[0].charAt(0) == c) {
                return pair[1];
            }
        }
        return null;
    }

    private static boolean ignorable(char c) {
        int t = Character.getType(c);
        return t == Character.NON_SPACING_MARK
                || t == Character.ENCLOSING_MARK
                || t == Character.COMBINING_SPACING_MARK
                || t == Character.FORMAT   // zero-width, bidi marks
                || t == Character.CONTROL;
    }

    /** Collapses every run of whitespace to one space and trims the ends. */
    private static String squeezeSpaces(CharSequence s) {
        StringBuilder out = new StringBuilder(s.length());
        boolean pendingSpace = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                pendingSpace = out.length() > 0;
            } else {
                if (pendingSpace) {
                    out.append(' ');
                    pendingSpace = false;
                }
                out.append(c);
            }
        }
        return out.toString();
    }

    /** Reads a leetspeak symbol back as its letter; letters pass through, anything else maps to 0. */
    private static char leet(char c) {
        if (c >= 'a' && c <= 'z') {
            return c;
        }
        return switch (c) {
            case '4', '@' -> 'a';
            case '8'      -> 'b';
            case '3'      -> 'e';
            case '1', '!', '|' -> 'i';
            case '0'      -> 'o';
            case '5', '$' -> 's';
            case '7', '+' -> 't';
            case '9', '6' -> 'g';
            default       -> 0;
        };
    }
}
