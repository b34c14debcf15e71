package dev.arbiter.config;

import java.util.regex.Pattern;

/**
 * Puts the shared {@code SERVER » } prefix on a message.
 *
 * <p>If the first line of the message does not already open with the label,
 * the prefix is prepended. A leading old {@code [Arbiter]} badge is removed.
 */
public final class MessagePrefix {
    /** A legacy colour code, hex colour code or format code. */
    private static final String CODE = "&(?:#[0-9a-fA-F]{6}|[0-9a-fA-Fk-oK-Orx])";

    /** Any run of whitespace and colour/format codes. */
    private static final String GAP = "(?:\\s|" + CODE + ")*";

    /** The old {@code [Arbiter]} badge, with any colour codes before it. */
    private static final Pattern OLD_BADGE =
            Pattern.compile("(?:" + CODE + ")*\\[Arbiter]\\s*", Pattern.CASE_INSENSITIVE);

    /**
     * {@code SERVER} at the start of the line, with colour codes or blanks
     * allowed around it, followed by {@code »} or {@code >>}.
     */
    private static final Pattern ALREADY_BADGED = Pattern.compile(
            "^" + GAP + "SERVER" + GAP + "(?:»|>>)", Pattern.CASE_INSENSITIVE);

    private MessagePrefix() {}

    /**
     * Returns {@code value} carrying {@code prefix}, or without it if the first
     * line already opens with the label. The first old badge is then removed.
     * Null or blank values are returned unchanged.
     */
    public static String apply(String value, String prefix) {
        // Null and blank values pass through, so unset keys stay unset.
        if (value == null || value.isBlank()) {
            return value;
        }
        // Only the first line is checked. A label on a later line still gets the prefix.
        String head = value.split("\n", 2)[0];
        String badged = ALREADY_BADGED.matcher(head).find() ? value : prefix + value;
        // The badge is removed after prefixing, and only its first occurrence. The pattern is not
        // anchored, so that occurrence can sit anywhere in the text.
        return OLD_BADGE.matcher(badged).replaceFirst("");
    }
}
