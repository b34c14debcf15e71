package dev.arbiter.inference;

/**
 * What a message (or a player) is flagged for. The keys are the ones the
 * config files and the panel use; the declaration order is the order scores
 * are read in.
 */
public enum Category {
    TOXICITY("toxicity", "Toxicity"),
    HARASSMENT("harassment", "Harassment"),
    HATE("hate", "Hate Speech"),
    SEXUAL("sexual", "Sexual Content"),
    THREATS("threats", "Threats"),
    SELF_HARM("self-harm", "Self-Harm"),
    SPAM("spam", "Spam"),
    ADVERTISING("advertising", "Advertising"),
    CHEATING("cheating", "Promoting Cheats"),
    LANGUAGE("language", "Wrong Language"),
    /** Only the anticheat files under this one. */
    HACKING("hacking", "Hacking");

    private final String key;
    private final String reason;

    Category(String key, String reason) {
        this.key = key;
        this.reason = reason;
    }

    /** The key in rules.yml, filters.yml and the panel. */
    public String key() {
        return key;
    }

    /** The reason a player is shown. */
    public String reason() {
        return reason;
    }

    /** The category with this key, any case; null for anything else. */
    public static Category fromKey(String key) {
        for (Category c : values()) {
            if (c.key.equalsIgnoreCase(key)) {
                return c;
            }
        }
        return null;
    }
}
