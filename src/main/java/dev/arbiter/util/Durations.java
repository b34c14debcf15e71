package dev.arbiter.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Durations in seconds, read from and written as text such as "1h30m". */
public final class Durations {
    private static final String UNITS = "wdhms";
    private static final long[] SECONDS = {604_800, 86_400, 3_600, 60, 1};
    private static final String[] WORDS = {"week", "day", "hour", "minute", "second"};
    /** One amount with its unit; a bare number counts seconds. */
    private static final Pattern PART = Pattern.compile("(\\d{1,12})([wdhms]?)");

    private Durations() {}

    /**
     * Seconds in text like "10m", "1h30m" or "600". Blank or unreadable text
     * is 0, which a mute reads as permanent.
     */
    public static long parse(String text) {
        String s = text.replace(" ", "").toLowerCase(Locale.ROOT);
        Matcher m = PART.matcher(s);
        long total = 0;
        int end = 0;
        while (m.find() && m.start() == end) {
            int unit = m.group(2).isEmpty() ? SECONDS.length - 1 : UNITS.indexOf(m.group(2));
            total += Long.parseLong(m.group(1)) * SECONDS[unit];
            end = m.end();
        }
        return end == s.length() ? total : 0;
    }

    /** The compact form ban plugins read, such as "10m" or "1d2h"; "permanent" for 0. */
    public static String format(long seconds) {
        return join(seconds, false);
    }

    /** The form players read, such as "10 minutes" or "1 day 2 hours"; "permanent" for 0. */
    public static String formatWords(long seconds) {
        return join(seconds, true);
    }

    private static String join(long seconds, boolean words) {
        if (seconds <= 0) {
            return "permanent";
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < SECONDS.length; i++) {
            long n = seconds / SECONDS[i];
            seconds %= SECONDS[i];
            if (n == 0) {
                continue;
            }
            if (words) {
                out.append(out.length() == 0 ? "" : " ").append(n).append(' ').append(WORDS[i]).append(n == 1 ? "" : "s");
            } else {
                out.append(n).append(UNITS.charAt(i));
            }
        }
        return out.toString();
    }
}
