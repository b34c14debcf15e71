package dev.arbiter.util;

import java.util.Locale;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/** Small text helpers for player-facing and console text. */
public final class Text {
    /** A colour or format code: & or § and a code letter, or &#rrggbb. */
    private static final Pattern CODE =
            Pattern.compile("[&\u00a7](?:#[0-9a-fA-F]{6}|[0-9a-fk-orxA-FK-ORX])");

    private Text() {}

    /** "dry_run" reads "Dry Run", "self-harm" "Self-Harm"; null reads "". */
    public static String titleCase(String s) {
        if (s == null) {
            return "";
        }
        char[] out = s.replace('_', ' ').toCharArray();
        for (int i = 0; i < out.length; i++) {
            if (i == 0 || out[i - 1] == ' ' || out[i - 1] == '-') {
                out[i] = Character.toUpperCase(out[i]);
            }
        }
        return new String(out);
    }

    /** A material key as players read it: "DIAMOND_SWORD" is "Diamond Sword". */
    public static String friendlyName(String materialKey) {
        return titleCase(materialKey.toLowerCase(Locale.ROOT));
    }

    /** The text without its & and § colour codes. */
    public static String plain(String s) {
        return CODE.matcher(s).replaceAll("");
    }

    /**
     * A player's text made safe to quote inside a coloured line: codes gone,
     * control characters and line breaks to spaces, clipped to {@code max}.
     */
    public static String sanitizeAndClip(String s, int max) {
        String clean = plain(s);
        for (String next = plain(clean); !next.equals(clean); next = plain(next)) {
            clean = next;
        }
        clean = clean.replaceAll("[\\p{Cntrl}\\s]+", " ").trim();
        return clean.length() <= max ? clean : clean.substring(0, max - 1) + "\u2026";
    }

    /** & text, hex colours included, as an Adventure component. */
    public static Component component(String ampText) {
        return Legacy.read(ampText);
    }

    /** Kept apart so that Text still loads on a server without Adventure. */
    private static final class Legacy {
        static Component read(String ampText) {
            return LegacyComponentSerializer.builder().character('&').hexColors().build().deserialize(ampText);
        }
    }
}
