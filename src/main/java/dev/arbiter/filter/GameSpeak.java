package dev.arbiter.filter;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Detects a genuinely asserted threat directed at another person, while leaving PvP banter alone.
 *
 * A real-world threat (doxxing, swatting, "irl" harm, "i know where you live") counts on its own.
 * A first-person threat of harm aimed at "you" counts only when the message carries no game
 * vocabulary. In both cases a negation near the match cancels it.
 */
public final class GameSpeak {

    private GameSpeak() {}

    /**
     * First-person intent, then a harm verb, then a second-person pronoun, all within one
     * sentence.
     */
    private static final Pattern DIRECTED = Pattern.compile(
            // "i"/"we", an intent word, a harm verb and "you", each within a few characters of the
            // last and without crossing a sentence end.
            "\\b(?:i|we)\\b[^.!?]{0,12}?\\b(?:will|gonna|gon|gunna|going\\s+to|finna"
            + "|about\\s+to|bout\\s+to|wanna|want\\s+to|swear|promise|might"
            + "|shall)\\b[^.!?]{0,16}?\\b(?:kill|murder|stab|shoot|hurt|jump|slit"
            + "|choke|strangle|behead)\\b[^.!?]{0,16}?\\b(?:you|u|ur|yall|y'?all)\\b"
            // The same with a contracted intent form.
            + "|\\b(?:ima|imma|i'?ll|we'?ll|i'?m\\s+gon+a|i'?m\\s+going\\s+to)\\b"
            + "[^.!?]{0,16}?\\b(?:kill|murder|stab|shoot|hurt|jump|slit|choke|strangle"
            + "|behead)\\b[^.!?]{0,16}?\\b(?:you|u|ur|yall|y'?all)\\b",
            Pattern.CASE_INSENSITIVE);

    /**
     * A negation within a match's span ("i didn't kill you", "never gonna hurt you") turns an
     * assertion into a denial.
     */
    private static final Pattern NEGATION = Pattern.compile(
            "\\b(?:no|not|never|nope|nah|nvr|cannot)\\b"
            + "|\\b(?:wo|ca|do|does|did|is|are|was|were|has|have|had|could|would"
            + "|should|must|ai|am)n['\u2019]?t\\b",
            Pattern.CASE_INSENSITIVE);

    /**
     * How many characters before a real-world match a negation still counts ("never gonna hurt
     * you irl").
     */
    private static final int REAL_WORLD_LOOKBACK = 12;

    /** Real-world and doxxing threats, which reach off the platform. */
    private static final Pattern REAL_WORLD = Pattern.compile(
            "\\b(?:i|we)\\s+know\\s+where\\s+(?:you|u)\\s+(?:live|are)\\b"
            // A harm verb on "you" followed within the sentence by "irl" or "in real life".
            + "|\\b(?:kill|hurt|find|jump|beat)\\s+(?:you|u)\\b[^.!?]{0,12}\\b(?:irl|in\\s+real\\s+life)\\b"
            + "|\\birl\\b[^.!?]{0,12}\\b(?:kill|hurt|jump|stab|shoot)\\b"
            + "|\\b(?:dox+|swat)\\b",
            Pattern.CASE_INSENSITIVE);

    /**
     * Game vocabulary anywhere in the message means a {@code DIRECTED} threat is read as PvP talk.
     * It does not shield real-world threats.
     */
    private static final Pattern GAME = Pattern.compile(
            "\\b(?:creeper|zombie|skeleton|enderman|endermite|blaze|ghast|slime|magma\\s*cube"
            + "|witch|wither|ender\\s*dragon|guardian|shulker|silverfish|phantom|drowned"
            + "|husk|stray|pillager|vindicator|evoker|ravager|vex"
            + "|piglin|hoglin|zoglin|warden|breeze|bogged|creaking|villager|golem|axolotl|mob|mobs"
            + "|netherite|diamond|obsidian|bedrock"
            + "|elytra|trident|crossbow|gapple|golden\\s+apple|totem"
            + "|ender\\s*pearl|pearl|shulker\\s*box|anvil|enchant\\w*|potion|ender\\s*chest"
            + "|hopper|piston|dispenser|beacon|conduit|redstone"
            + "|deepslate|netherrack|end\\s*stone|prismarine|mycelium"
            + "|mending|sharpness|unbreaking|looting|silk\\s*touch|knockback|smite"
            + "|pvp|pve|kdr|koth|arena|duel|duell\\w*|lifesteal|hardcore"
            + "|keep\\s*inv\\w*|smp|skyblock|bedwars|skywars|kitpvp|uhc|ffa|towny|faction\\w*|prison"
            + "|grief\\w*|claim\\w*|raid\\w*|spawn\\s*kill\\w*|spawn\\s*camp\\w*"
            + "|rtp|random\\s*tp|tpa|tpahere|tpaccept|tpask|warps?|sethome|hub|lobby|gamemode|gmc|gms"
            + "|afk|tps|coords|chunk\\w*|hotbar|inventory|respawn\\w*|spawner|spawn\\s*point"
            + "|nether|overworld|end\\s*portal|hearts?|xp|crit\\w*"
            + "|clutch\\w*|gank\\w*|loot\\w*|sword|pickaxe|bow|axe|tnt|crystal)\\b",
            Pattern.CASE_INSENSITIVE);

    /**
     * {@code true} when the message contains an un-negated real-world threat, or an un-negated
     * first-person directed threat with no game vocabulary in the message.
     */
    public static boolean threatensPerson(String raw) {
        if (raw == null || raw.isBlank()) return false;
        // Match offsets and the substring windows both come from this lowered string, so they stay
        // aligned. Locale.ROOT keeps the result the same under any default locale.
        String text = raw.toLowerCase(Locale.ROOT);
        // A real-world threat counts regardless of game vocabulary.
        boolean realWorldThreat = asserted(text, REAL_WORLD, REAL_WORLD_LOOKBACK);
        // Checked before the game test, so "i know where you live, bedwars kid" still counts.
        if (realWorldThreat) {
            return true;
        }
        // Game vocabulary marks a directed threat as PvP talk.
        if (GAME.matcher(text).find()) {
            // Any game word anywhere, even in another sentence, clears a directed threat, so "i
            // will kill you in bedwars" returns false.
            return false;
        }
        // With lookback 0 the negation must fall inside the match, which already begins at "i" or
        // "we". So "i will not kill you" reads as a denial.
        return asserted(text, DIRECTED, 0);
    }

    /**
     * Whether any match of the pattern has no negation in its span, the span starting
     * {@code lookback} characters before the match.
     */
    private static boolean asserted(String text, Pattern pattern, int lookback) {
        Matcher m = pattern.matcher(text);
        while (m.find()) {
            // The window starts lookback characters before the match, clamped at 0, and ends at
            // the match end. The lookback does not stop at a sentence end. In "never gonna hurt you
            // irl", "hurt" starts at 12, so a lookback of 12 pulls in "never".
            String window = text.substring(Math.max(0, m.start() - lookback), m.end());
            if (!NEGATION.matcher(window).find()) {
                // The first un-negated match decides, and an earlier negated match does not cancel
                // a later one.
                return true;
            }
        }
        return false;
    }
}
