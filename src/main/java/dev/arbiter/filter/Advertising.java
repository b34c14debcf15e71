package dev.arbiter.filter;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recognition of advertising: URLs, IP addresses, domains and invite links,
 * including their usual disguises (spelled-out dots, leet TLDs, odd
 * separators, spaced-out letters).
 */
public final class Advertising {

    private Advertising() {}

    // Top-level domains. Short ones are also ordinary chat fragments, so they
    // only count in stricter shapes; the hard ones are matched in the loosest shapes.
    private static final String TLDS_SHORT = "gg|io|me|cc|tv|to|ly|sh|st|su|ws|eu|uk|de|fr|nl|ru|pl|br|ca|au|in|us|co";
    private static final String TLDS_LONG = "com|network|net|org|info|biz|club|online|store|shop|site|live|life|link|world|space|website|games|game|play|server|host|cloud|team|zone|wiki|blog|social|app|dev|xyz|fun|pro|top";
    private static final String TLDS = TLDS_LONG + "|" + TLDS_SHORT;
    private static final String TLDS_HARD = "com|net|org|biz|xyz";

    // Spoken or bracketed stand-ins for the dot: "x dot com", "x (dot) com", "x [.] com".
    private static final String DOT_WORD   = "(?:dot|punto|punkt|point|d0t)";
    /**
     * Brackets need not pair: "(dot]", "[.]" and "{ , }" all match.
     */
    private static final String DOT_BRACKETED    = "[(\\[{<]\\s*(?:" + DOT_WORD + "|[.,])\\s*[)\\]}>]";
    /**
     * A bare dot word needs whitespace on both sides, so "x dot com" matches and "xdotcom"
     * doesn't; bracketed forms need none.
     */
    private static final String DOT_SPELLED  = "\\s*(?:" + DOT_BRACKETED + "|\\s" + DOT_WORD + "\\s)\\s*";
    private static final String SEP_DOTLIKE    = "[.,]";
    // Marks nobody writes between words in a sentence, used in place of the dot.
    private static final String SEP_EVASIVE = "[;:_|/\\\\*+~]";
    private static final String DOT_LOOSE     = "\\s*\\.\\s*";
    private static final String LABEL       = "[a-z0-9](?:[a-z0-9-]{0,30}[a-z0-9])?";
    private static final String LABEL_PLAIN = "[a-z0-9]{1,31}";

    // Labels that must carry at least one letter, so plain numbers like 3.14 don't read as domains.
    private static final String NAMED_LABEL_PLAIN    = "(?=[a-z0-9]{2,})[a-z0-9]*[a-z][a-z0-9]*";
    private static final String NAMED_LABEL = "(?=[a-z0-9-]{2,})[a-z0-9-]*[a-z][a-z0-9-]*";

    /**
     * 4 or more characters: "coolmc-net" matches the single-label dashed shape, "mc-net" does not.
     */
    private static final String NAMED_LABEL_LONG  = "(?=[a-z0-9]{4,})[a-z0-9]*[a-z][a-z0-9]*";
    private static final String OCTET = "(?:25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";

    // Dotted IPv4, with loose or spelled-out dots.
    private static final Pattern IPV4 = Pattern.compile("\\b" + OCTET
            + "(?:(?:" + DOT_LOOSE + "|" + DOT_SPELLED + ")" + OCTET + "){3}\\b", Pattern.CASE_INSENSITIVE);
    // Dashed IPv4; four single digits joined by dashes are excluded.
    private static final Pattern IPV4_DASHED = Pattern.compile(
    		"\\b(?!(?:\\d-){3}\\d\\b)"
            + OCTET + "(?:-" + OCTET + "){3}\\b", Pattern.CASE_INSENSITIVE);

    private static final Pattern DOMAIN_TIGHT = Pattern.compile("\\b"
    		+ "(?:" + LABEL + SEP_DOTLIKE + ")*" // optional leading labels
            + NAMED_LABEL + SEP_DOTLIKE + "(?:" + leet(TLDS_LONG) + ")"
            + "\\b", Pattern.CASE_INSENSITIVE);

    private static final Pattern DOMAIN_EVASIVE = Pattern.compile("\\b"
            + "(?:" + LABEL + SEP_EVASIVE + ")*"
            + NAMED_LABEL + SEP_EVASIVE + "(?:" + leet(TLDS_HARD) + ")"
            + "\\b", Pattern.CASE_INSENSITIVE);

    // Short TLDs: 1. two or more labels then the TLD, 2. one named label then
    // the TLD followed by a port or a path.
    private static final Pattern DOMAIN_TIGHT_SHORT = Pattern.compile("\\b"
            + "(?:" + LABEL + SEP_DOTLIKE + ")+"
            + NAMED_LABEL + SEP_DOTLIKE + "(?:" + TLDS_SHORT + ")"
            + "\\b"
            + "|" +
            "\\b"
            + NAMED_LABEL + SEP_DOTLIKE + "(?:" + TLDS_SHORT + ")"
            + "(?:\\s*:\\s*\\d{2,5}|/\\S)",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern DOMAIN_SPELLED = Pattern.compile("\\b"
            + LABEL + "(?:" + DOT_SPELLED + LABEL + ")*"
            + DOT_SPELLED
            + "(?:" + leet(TLDS) + ")"
            + "\\b", Pattern.CASE_INSENSITIVE);

    // "name . net" — spaces around a real dot.
    private static final Pattern DOMAIN_SPACED = Pattern.compile("\\b"
            + NAMED_LABEL + DOT_LOOSE + "(?:" + leet(TLDS_HARD + "|info") + ")\\b",
    		Pattern.CASE_INSENSITIVE);

    // Dash or underscore in place of the dot.
    private static final Pattern DOMAIN_DASHED = Pattern.compile("\\b"
    		+ "(?:" + LABEL_PLAIN + "[-_])+"
            + NAMED_LABEL_PLAIN + "[-_]" + "(?:" + leet(TLDS_HARD) + ")\\b"
            + "|" +
            "\\b"
            + NAMED_LABEL_LONG + "[-_]" + "(?:" + leet(TLDS_HARD) + ")\\b",
            Pattern.CASE_INSENSITIVE);

    // "name net" — only a space before the TLD; group 1 is the TLD.
    private static final Pattern DOMAIN_SPACED_WORDS = Pattern.compile("\\b"
    		+ "(?:" + LABEL_PLAIN + "\\s+)?" // an optional word before the name
            + "(?=[a-z0-9]{4,})[a-z0-9]*[a-z][a-z0-9]*\\s+(" + leet(TLDS_HARD) + ")\\b",
    		Pattern.CASE_INSENSITIVE);

    // Words that suggest a message is pointing somewhere.
    private static final Pattern ADDRESS_CUE = Pattern.compile("\\b(?:join|joining|ip|ips|address|server|servers|"
    		+ "play|playing|connect|hop\\s+on|come\\s+(?:to|on|over)|switch\\s+to|check\\s+out|better\\s+server|visit)\\b",
    		Pattern.CASE_INSENSITIVE);

    // Words that commonly precede the ordinary noun "net".
    private static final Set<String> NET_COLLOCATION = Set.of(
            "safety", "fishing", "tennis", "mosquito", "hair", "volleyball", "basketball", "butterfly",
            "spawn", "throw", "threw", "caught", "catch", "under", "over", "behind", "through"
    );

    /**
     * Spaces may sit inside "http : / /"; after "www" any dot-like, evasive or dash separator
     * counts.
     */
    private static final Pattern URL = Pattern.compile("\\b(?:https?\\s*:\\s*/\\s*/|www\\s*(?:[.,]|[;:_|/\\\\*+~]|-)\\s*)\\S{2,}",
    		Pattern.CASE_INSENSITIVE);

    // A bare host followed by a Java (25xxx) or Bedrock (19132) port.
    private static final Pattern HOST_PORT = Pattern.compile("\\b"
    		+ NAMED_LABEL + "\\s*:\\s*(?:25[0-9]{3}|19132)\\b",
    		Pattern.CASE_INSENSITIVE);

    // Invite links as they look after squashing.
    private static final String[] SQUASHED_INVITES = {
            "discordg", "discordcominvite", "discordapcominvite", "dscordg",
            "discrdg", "tmejoinchat", "guildedg"
    };

    /**
     * True if the message appears to share an address: checked on the plain
     * form, the raw lowercase form, the letters joined when spelled out one by
     * one, and the squashed form for invite links.
     */
    public static boolean sharesAddress(String message) {
    	if (message == null || message.isBlank()) return false;

        String plain = Obfuscation.plain(message);
        if (matchesAddress(plain)) return true;

        String raw = message.toLowerCase(Locale.ROOT);
        // Tried only when it differs from the plain form, to avoid matching the same text twice.
        if (!raw.equals(plain) && matchesAddress(raw)) return true;

        // Letters spelled out one at a time are joined back before matching.
        if(spelledOutLetterByLetter(plain) && matchesAddress(plain.replace(" ", "")))
        	return true;

        String squashed = Obfuscation.squash(message);
        for (String invite : SQUASHED_INVITES)
            if (squashed.contains(invite)) return true;

        return false;
    }

    private static boolean matchesAddress(String text) {
        return URL.matcher(text).find()
                || IPV4.matcher(text).find()
                || IPV4_DASHED.matcher(text).find()
                || DOMAIN_TIGHT.matcher(text).find()
                || DOMAIN_EVASIVE.matcher(text).find()
        		|| DOMAIN_TIGHT_SHORT.matcher(text).find()
                || DOMAIN_SPELLED.matcher(text).find()
                || DOMAIN_SPACED.matcher(text).find()
                || DOMAIN_DASHED.matcher(text).find()
                || HOST_PORT.matcher(text).find()
                || spacedWordsDomain(text);
    }

    // A space-separated TLD counts when it is written with digits, or when the
    // message carries an address cue and the preceding word isn't a common "net" phrase.
    private static boolean spacedWordsDomain(String text) {
        Matcher m = DOMAIN_SPACED_WORDS.matcher(text);
        boolean cued = ADDRESS_CUE.matcher(text).find();
        while (m.find()) {
        	// A digit in the TLD, as in "n3t", counts without any cue.
        	if (m.group(1).chars().anyMatch(Character::isDigit)) return true;
        	String[] words = m.group().split("\\s+");
        	// The match ends in "name tld", so the second-to-last word is the name: "join the
        	// safety net" is excused, "join coolcraft net" is not.
        	if (cued && !NET_COLLOCATION.contains(words[words.length - 2])) return true;
        }
        return false;
    }

    // Three or more single-character tokens in a row; empty tokens don't break the run.
    private static boolean spelledOutLetterByLetter(String plain) {
    	int run = 0;
    	// Splitting on single spaces leaves empty tokens for double spaces; they are skipped, so
    	// "a b  c" still counts three.
    	for(String tok : plain.split(" ")) {
    		if(tok.length() == 1 && Character.isLetterOrDigit(tok.charAt(0))) {
    			if(++run >= 3) return true;
    		} else if(!tok.isEmpty()) {
    			run = 0;
    		}
    	}
    	return false;
    }

    // Expands each letter of a TLD alternation into its common leet substitutes.
    private static String leet(String alternation) {
        // Only letters are rewritten, so the | separators survive: "net" becomes "n[e3][t7]".
        StringBuilder sb = new StringBuilder(alternation.length() * 4);
        for (int i = 0; i < alternation.length(); i++) {
            char c = alternation.charAt(i);
            String slot = switch (c) {
                case 'a' -> "[a4@]";
                case 'e' -> "[e3]";
                case 'i' -> "[i1!]";
                case 'o' -> "[o0]";
                case 'l' -> "[l1]";
                case 's' -> "[s5$]";
                case 't' -> "[t7]";
                case 'z' -> "[z2]";
                case 'g' -> "[g69]";
                case 'b' -> "[b8]";
                default  -> String.valueOf(c);
            };
            sb.append(slot);
        }
        return sb.toString();
    }
}
