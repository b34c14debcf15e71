package dev.arbiter.filter;

import java.util.regex.Pattern;

/**
 * Cheat-client awareness.
 *
 * A player posting their cheat client, or offering to sell or hand out a hacked client in chat,
 * is something the bot should call.
 *
 * Naming a cheat client or cheat tool is not, by itself, anything. Flagging it requires an offer
 * to promote or distribute, or a self-evident cheat client named without reference to a third
 * party. A message that reads as a report or a rules question does not count.
 *
 * Matching runs on the {@link Obfuscation} forms of the message.
 */
public final class Cheating {

    private Cheating() {}

    /** Named cheat clients, lowercase. */
    private static final String CLIENT_NAMES =
            "wurst|impact|future|rise|meteor|vape|novoline|entropy|liquidbounce"
            + "|sigma|huzuni|konas|augustus|expensive|rusherhack|inertia|flux"
            + "|salhack|kami|pyro|ares|nodus|aristois|wolfram|jigsaw|zamorak"
            + "|moon";

    /** A cheat word or a version number that must sit near a client name for it to count. */
    private static final String CLIENT_MARKER = "client|hacks?|hax|cheats?|inject\\w*|v\\d";

    /**
     * A client name counts only with a marker within 12 characters, in either order and with no
     * sentence end between. So a bare "future" or "moon" never matches, while "wurst client" or
     * "vape v4" does.
     */
    private static final Pattern NAMED_CLIENT = Pattern.compile(
            "\\b(?:" + CLIENT_NAMES + ")\\b[^.!?]{0,12}?\\b(?:" + CLIENT_MARKER + ")\\b"
            + "|\\b(?:" + CLIENT_MARKER + ")\\b[^.!?]{0,12}?\\b(?:" + CLIENT_NAMES + ")\\b",
            Pattern.CASE_INSENSITIVE);

    /** Cheat capabilities and cheat tools. */
    private static final Pattern CHEAT_TERM = Pattern.compile(
            "\\b(?:kill\\s?aura|aim\\s?bot|trigger\\s?bot|auto\\s?click\\w*|x[\\s-]?ray|no\\s?fall"
            + "|fast\\s?fall|fly\\s?hack\\w*|speed\\s?hack\\w*|reach\\s?hack\\w*"
            + "|velocity\\s?hack\\w*|jesus\\s?hack\\w*|b\\s?hop|bunny\\s?hop|auto\\s?totem"
            + "|chest\\s?esp|player\\s?esp|auto\\s?fish\\w*|auto\\s?farm\\w*|scaffold\\s?hack\\w*"
            + "|nuker|fast\\s?break|free[\\s-]?cam|ghost\\s?client|hacked\\s?client|cheat\\s?client"
            + "|crack\\w*\\s?client|auto\\s?hotkey|ahk\\s?macro|click\\s?macro|drag\\s?click\\w*"
            + "|butterfly\\s?click\\w*"
            + "|dupe\\s?(?:glitch|method|exploit)|duplication\\s?glitch|packet\\s?exploit)\\b",
            Pattern.CASE_INSENSITIVE);

    /** Offers, requests, routing and first-person use that promote or distribute cheats. */
    private static final Pattern PROMOTION = Pattern.compile(
            "\\b(?:dm|pm|msg|message|hmu|hit\\s+me\\s+up)\\s+me\\b"
            + "|\\b(?:dm|pm|msg)\\s+(?:me|for)\\b"
            + "|\\b(?:sell\\w*|buy\\w*|selling|cheap|free|giving\\s+away|share|sharing"
            + "|download\\w*|install\\w*|get\\s+it|link|links?\\s+in|tutorial)\\b"
            + "|\\b(?:i|we)\\s+(?:am\\s+)?(?:use|using|used|have|has|got|run"
            + "|running|downloaded|installed|bought|sell|selling)\\b"
            + "|\\b(?:i'?m|ive|i've)\\s+(?:using|got|on)\\b"
            + "|\\b(?:where|how)\\s+(?:can|do)\\s+(?:i|we|you)\\s+(?:get|find|download|install)\\b"
            + "|\\b(?:anyone|anybody|any1)\\s+(?:got|have|know|selling|sell)\\b"
            + "|\\b(?:you|u|yall|everyone)\\s+should\\s+(?:get|try|use|download)\\b"
            + "|\\bcan\\s+(?:i|we)\\s+(?:get|have)\\b",
            Pattern.CASE_INSENSITIVE);

    /** Anticheat names, which a report mentions and a sales pitch claims to bypass. */
    private static final String ANTICHEATS = "anti[\\s-]?cheat|anticheat|no\\s?cheat\\s?plus|grim|vulcan|matrix"
            + "|spartan|themis|polar|intave|verus|negativity|aac|ncp";

    /**
     * A sales pitch's claims, which borrow report words: an anticheat it bypasses, or that it is
     * not bannable. They are taken out before the report test.
     */
    private static final Pattern SALES_CLAIM = Pattern.compile(
            "\\bbypass\\w*\\s+(?:the\\s+|all\\s+)?(?:" + ANTICHEATS + ")s?\\b"
            + "|\\b(?:" + ANTICHEATS + ")\\s+bypass\\w*\\b"
            + "|\\b(?:not|never|un)\\s?bannable\\b",
            Pattern.CASE_INSENSITIVE);

    /**
     * Report, dispute and rules vocabulary: anticheat names, moderation words, a third party
     * described as using or cheating, a question about a third party, or a rules question.
     */
    private static final Pattern REPORT = Pattern.compile(
            "\\b(?:" + ANTICHEATS + ")\\b"
            // Report, moderation and punishment words.
            + "|\\b(?:report\\w*|reported|reporting"
            + "|ban\\w*|kick\\w*|mute\\w*|punish\\w*"
            + "|staff|admin|mod|moderator|appeal\\w*|proof|evidence|clip|recording|screenshot)\\b"
            // A third party followed closely by a verb of being, having or cheating.
            + "|\\b(?:he|she|they|him|her|them|his|their|that\\s+(?:guy|kid|player|dude)"
            + "|someone|somebody|this\\s+(?:guy|kid|player|dude))\\b[^.!?]{0,20}?\\b(?:is|are|was"
            + "|were|has|have|got|using|cheat\\w*|hack\\w*)\\b"
            // A question about a third party.
            + "|\\b(?:is|are)\\s+(?:he|she|they|that\\s+guy)\\b"
            + "|\\b(?:allowed|against\\s+the\\s+rules|not\\s+allowed|bannable|legal|legit)\\b",
            Pattern.CASE_INSENSITIVE);

    /** Whether the message names a cheat and promotes it rather than reporting it. */
    public static boolean promotes(String message) {
        // Null or blank text never counts and never reaches the folding calls.
        if (message == null || message.isBlank()) return false;
        // Only the plain form feeds the report, self-evident and promotion checks below. The
        // letters form is used only to find a cheat name.
        String plain = Obfuscation.plain(message);
        String letters = Obfuscation.letters(message);

        // A cheat capability or a marked client name must appear, in either folded form.
        boolean namesCheat = CHEAT_TERM.matcher(plain).find() || NAMED_CLIENT.matcher(plain).find()
                || CHEAT_TERM.matcher(letters).find() || NAMED_CLIENT.matcher(letters).find();
        // Without a cheat name nothing counts, so offer words such as "selling cheap" never flag
        // on their own.
        if (!namesCheat) return false;

        // Report or rules talk is never treated as promotion. A sales claim such as "bypasses grim"
        // or "not bannable" is not report talk, so "selling hacked client, dm me, not bannable"
        // still goes on to the checks below.
        if (REPORT.matcher(SALES_CLAIM.matcher(plain).replaceAll(" ")).find()) {
            // This runs before both positive checks, so any other report, anticheat or rules word
            // vetoes.
            return false;
        }
        // A self-evident cheat client with no third party mentioned counts on its own.
        if (SELF_EVIDENT.matcher(plain).find() && !mentionsThirdParty(plain)) {
            // No offer word is needed here. "cracked client" on its own returns true, but "his
            // cracked client" falls through to the promotion check and returns false.
            return true;
        }
        // Offer words are looked for outside the cheat names, so "free cam" offers nothing.
        if (PROMOTION.matcher(CHEAT_TERM.matcher(plain).replaceAll(" ")).find()) return true;
        return false;
    }

    /** Client descriptions that are cheats by name alone. */
    private static final Pattern SELF_EVIDENT = Pattern.compile(
            "\\b(?:ghost|hacked|cheat|cracked)\\s?client\\b",
            Pattern.CASE_INSENSITIVE);

    /**
     * Only bare third-person pronouns count here, not "someone" or "that guy".
     */
    private static boolean mentionsThirdParty(String plain) {
        return THIRD_PARTY.matcher(plain).find();
    }

    /**
     * Declared below its use, which works because all static fields are set when the class
     * initializes, before any call to promotes.
     */
    private static final Pattern THIRD_PARTY = Pattern.compile(
            "\\b(?:he|she|they|him|her|them|his|hers|their|theirs)\\b", Pattern.CASE_INSENSITIVE);
}
