package dev.arbiter.anticheat.check;

import java.util.Locale;

/** Static identity of a check. */
public record CheckInfo(String id, String name, Category category, double strongConfidence) {

    public enum Category { MOVEMENT, COMBAT }

    /** The category in lower case, a dot, and the id. */
    public String qualifiedId() {
        // Locale.ROOT keeps this independent of the server locale. COMBAT with id reach gives
        // combat.reach.
        return category.name().toLowerCase(Locale.ROOT) + "." + id;
    }
}
