/*
 * Supplies the panel's content-filter descriptions from static tables: an explanation and a
 * relative severity per category, a list of sensitivity levels with their thresholds, and the
 * shared list of consequences. levels() answers for any category name, falling back to a generic
 * three-level list for names it does not know. starting() builds on levels() and severity() to
 * produce a category's recommended threshold, weight and instant action. All tables are filled
 * during class initialisation and only read afterwards.
 */
package dev.arbiter.web;

import java.util.List;

/**
 * Everything the panel explains about the content filter: what each category
 * looks for, how strictly, what that means for players, and what happens when
 * it fires.
 *
 * <p>Written for someone running a server, not for someone tuning a
 * classifier. Each level is described in terms of what the player actually
 * sees rather than as a bare threshold.
 */
public final class RulePolicy {
    private RulePolicy() {}

    /** One sensitivity option. {@code id} is the stored value; the rest is what the panel shows. */
    public record Level(String id, String label, String help, double threshold) {}

    /** A category's recommended starting point. */
    public record Starting(double threshold, int weight, String instant) {}

    /** One way to act on what this category finds. */
    public record Consequence(String id, String label, String help, boolean useWeight, String instant) {}

    /**
     * Keyed by the same category names as SEVERITY and LEVELS; about() returns an empty string for
     * any other name.
     */
    private static final java.util.Map<String, String> ABOUT = java.util.Map.ofEntries(
            java.util.Map.entry("toxicity", "Swearing and abusive language."),
            java.util.Map.entry("harassment", "Abuse aimed at another player."),
            java.util.Map.entry("hate", "Slurs and abuse targeting a group of people."),
            java.util.Map.entry("sexual", "Sexual content."),
            java.util.Map.entry("threats", "Threats against a person. Talk about killing mobs or other players in-game is normal chat and never counts."),
            java.util.Map.entry("self-harm", "Talk of self-harm or suicide. Most servers route this to staff rather than punishing it."),
            java.util.Map.entry("spam", "Flooding, repeated messages and gibberish."),
            java.util.Map.entry("advertising", "Sharing a server IP, a domain or an invite link. Asking to join, or mentioning your own server's discord, never counts."),
            java.util.Map.entry("cheating", "Promoting cheats — selling or sharing a hacked client, asking where to get one, claiming to use one. Reporting a cheater never counts."),
            java.util.Map.entry("language", "Chat in a language your server does not use. Set which language that is under General."));

    /**
     * How bad a confirmed case of each category is next to the others. Unknown
     * categories count as 3.
     */
    private static final java.util.Map<String, Integer> SEVERITY = java.util.Map.ofEntries(
            java.util.Map.entry("toxicity", 3),
            java.util.Map.entry("harassment", 5),
            java.util.Map.entry("hate", 6),
            java.util.Map.entry("sexual", 6),
            java.util.Map.entry("threats", 8),
            java.util.Map.entry("self-harm", 2),
            java.util.Map.entry("spam", 2),
            java.util.Map.entry("advertising", 3),
            java.util.Map.entry("cheating", 4),
            java.util.Map.entry("language", 2));

    /**
     * Written only in the static block below and read only through levels(). Each category's list
     * runs from lenient to strict, and the thresholds fall along it, so a lower threshold is the
     * stricter setting. starting() depends on "balanced" being present, or else on the middle
     * entry.
     */
    private static final java.util.Map<String, List<Level>> LEVELS = new java.util.LinkedHashMap<>();
    static {
        // For example, toxicity's balanced level gives starting() a threshold of 0.850.
        LEVELS.put("toxicity", List.of(
                new Level("lenient", "Only the worst of it", "Slurs and heavy abuse. Everyday swearing passes.", 0.950),
                new Level("balanced", "Balanced", "Clear swearing and insults. Mild words like \"damn\" and \"crap\" pass.", 0.850),
                new Level("strict", "Strict", "Most swearing, including milder words.", 0.700)));
        LEVELS.put("harassment", List.of(
                new Level("lenient", "Only the worst of it", "Sustained or extreme abuse of another player.", 0.920),
                new Level("balanced", "Balanced", "Insults and abuse clearly aimed at someone.", 0.800),
                new Level("strict", "Strict", "Anything that reads as having a go at another player.", 0.650)));
        LEVELS.put("hate", List.of(
                new Level("lenient", "Only the worst of it", "Unmistakable slurs.", 0.900),
                new Level("balanced", "Balanced", "Slurs and abuse aimed at a group.", 0.800),
                new Level("strict", "Strict", "Anything reading as hostility towards a group.", 0.650)));
        LEVELS.put("sexual", List.of(
                new Level("lenient", "Only the worst of it", "Explicit sexual content only.", 0.950),
                new Level("balanced", "Balanced", "Sexual content. Innuendo and jokes mostly pass.", 0.900),
                new Level("strict", "Strict", "Sexual content including innuendo.", 0.750)));
        LEVELS.put("threats", List.of(
                new Level("lenient", "Only the worst of it", "Explicit threats to hurt someone, or doxxing.", 0.850),
                new Level("balanced", "Balanced", "Threats against a person. In-game combat talk always passes.", 0.700),
                new Level("strict", "Strict", "Anything menacing towards a person.", 0.550)));
        LEVELS.put("self-harm", List.of(
                new Level("lenient", "Only the worst of it", "Unambiguous statements of intent.", 0.900),
                new Level("balanced", "Balanced", "Talk of self-harm or suicide.", 0.850),
                new Level("strict", "Strict", "Anything hinting at self-harm.", 0.700)));
        LEVELS.put("spam", List.of(
                new Level("lenient", "Only the worst of it", "Heavy flooding and character spam.", 0.900),
                new Level("balanced", "Balanced", "Repeated messages, flooding and gibberish.", 0.750),
                new Level("strict", "Strict", "Includes lighter repetition.", 0.600)));
        // Advertising has only two levels and no strict option. Its balanced entry, at 0.550, is
        // the lowest threshold the category offers.
        LEVELS.put("advertising", List.of(
                new Level("lenient", "Invites and server IPs only",
                        "Discord invites and IP addresses. A bare domain or a YouTube link passes.", 0.750),
                new Level("balanced", "Any link or address", "Server IPs, invites, domains and social links.", 0.550)));
        // Cheating has two levels as well, so "balanced" at 0.600 is the strictest setting it can
        // take.
        LEVELS.put("cheating", List.of(
                new Level("lenient", "Named clients only",
                        "Selling or sharing a client by name. A generic offer of \"hacks\" passes.", 0.800),
                new Level("balanced", "Any cheat being offered",
                        "Clients, cheat features, and anyone offering, seeking or claiming them.", 0.600)));
        // Language returns to three levels, reaching 0.500 at strict, the lowest threshold in any
        // table.
        LEVELS.put("language", List.of(
                new Level("lenient", "Only a different alphabet",
                        "Russian, Chinese, Japanese, Korean, Arabic and the like. Spanish, Portuguese, "
                                + "Turkish and Roman Urdu all pass.", 0.800),
                new Level("balanced", "Clear cases of another language",
                        "A different alphabet, plus another Latin-alphabet language when there is strong evidence.", 0.700),
                new Level("strict", "Any other language",
                        "Anything that is not your server's language, including Roman Urdu, Spanish and Turkish.", 0.500)));
    }

    /**
     * useWeight is true only for "points" and "mute", the two options that keep the category's
     * weight. The instant value names the action taken at once, and "NONE" means nothing happens
     * immediately.
     */
    public static final List<Consequence> CONSEQUENCES = List.of(
            new Consequence("log", "Just log it",
                    "Shows in the panel and the player's record. No warning, no points, no punishment.", false, "NONE"),
            new Consequence("warn", "Warn every time",
                    "An immediate warning, every time. Never builds towards anything worse.", false, "WARN"),
            new Consequence("points", "Count towards punishment",
                    "Adds to the player's running total, so repeat offences climb your punishment ladder.", true, "NONE"),
            new Consequence("mute", "Mute immediately",
                    "Muted on the first offence, without waiting for the ladder.", true, "MUTE"));

    /**
     * Empty, so starting() picks "balanced" for every category.
     */
    private static final java.util.Map<String, String> STARTING_LEVEL = java.util.Map.of();
    /**
     * Empty, so the instant action in every Starting is "NONE".
     */
    private static final java.util.Map<String, String> STARTING_INSTANT = java.util.Map.of();
    /**
     * Empty, so no category has its weight set to 0 and every weight comes from severity().
     */
    private static final List<String> UNPUNISHED = List.of();

    /**
     * An unknown category, for example "foo", gets a fresh generic list whose thresholds are
     * 0.900, 0.800 and 0.650.
     */
    public static List<Level> levels(String category) {
        return LEVELS.getOrDefault(category, List.of(
                new Level("lenient", "Only the worst of it", "Only the most obvious cases.", 0.900),
                new Level("balanced", "Balanced", "A sensible middle.", 0.800),
                new Level("strict", "Strict", "Includes borderline cases.", 0.650)));
    }

    /**
     * Example with "threats": it wants "balanced" and finds 0.700, takes weight 8 from severity()
     * and instant "NONE". An unknown name takes 0.800 from the generic list and weight 3.
     */
    public static Starting starting(String category) {
        List<Level> ls = levels(category);
        String want = STARTING_LEVEL.getOrDefault(category, "balanced");
        // If the wanted id is absent, size / 2 picks index 1 for both the two-entry and
        // three-entry lists, which is "balanced" in each. The orElse argument is evaluated even
        // when a match is found, so every list reached here must be non-empty.
        double threshold = ls.stream().filter(l -> l.id().equals(want)).findFirst()
                .orElse(ls.get(ls.size() / 2)).threshold();
        int weight = UNPUNISHED.contains(category) ? 0 : severity(category);
        return new Starting(threshold, weight, STARTING_INSTANT.getOrDefault(category, "NONE"));
    }

    /**
     * Returns "" rather than null for an unknown category, so callers can show the result
     * directly.
     */
    public static String about(String category) {
        return ABOUT.getOrDefault(category, "");
    }

    /**
     * Unknown categories fall back to 3, the same value as toxicity and advertising, which places
     * them in the middle of the 2 to 8 range used in the table.
     */
    public static int severity(String category) {
        return SEVERITY.getOrDefault(category, 3);
    }
}
