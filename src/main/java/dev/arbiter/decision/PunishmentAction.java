package dev.arbiter.decision;

/**
 * What the engine asks the server to do to a player. Ordered least → most
 * severe, so steps can be compared and instant rules can only ever escalate.
 */
public enum PunishmentAction {
    /**
     * Declaration order is the severity scale: isAtLeast compares ordinals, so moving or inserting
     * a constant changes every comparison.
     */
    NONE,       // do nothing
    WARN,       // message only
    MUTE,       // chat mute
    KICK,       // removed from the server now
    TEMPBAN,    // timed ban
    BAN;        // permanent ban

    /** True if this action is at least as severe as {@code other}. */
    public boolean isAtLeast(PunishmentAction other) {
        return this.ordinal() >= other.ordinal();
    }

    public static PunishmentAction parse(String token) {
        if (token == null) {
            return NONE;
        }
        try {
            // Unknown words give NONE, not an error.
            return PunishmentAction.valueOf(token.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return NONE;
        }
    }
}
