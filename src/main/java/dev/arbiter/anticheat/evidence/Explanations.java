/*
 * Turns a check's fact map into a paragraph staff can read, choosing a builder by check id; each
 * builder tests only the facts its own sentences need. Unknown ids, null or empty maps, and
 * missing facts give an empty string or leave sentences out, so callers may get an empty result
 * for any input. Numbers pass through fmt, which rounds to a fixed count of decimals and then
 * trims trailing zeros, and sentence inserts the space between joined sentences.
 */
package dev.arbiter.anticheat.evidence;

import java.util.Locale;
import java.util.Map;

/**
 * The readable half of an accusation: turns a check's raw verdict numbers into a sentence a
 * staff member can act on. Checks already emit {@code Map<String,Double>} evidence; this maps
 * the load-bearing fields back to the check id, with graceful fallback when a field is absent.
 * Pure derived display — it never changes a verdict.
 */
public final class Explanations {

    private Explanations() {}

    /** A short plain-language account of a flag, or empty when nothing useful can be said. */
    public static String explain(String checkId, Map<String, Double> facts) {
        if (facts == null || facts.isEmpty()) return "";
        // Facts are checked before the switch; with non-empty facts, a null check id throws
        // NullPointerException from the string switch.
        return switch (checkId) {
            case "movement.speed" -> speed(facts);
            case "movement.flight" -> flight(facts);
            case "combat.killaura" -> killAura(facts);
            case "combat.reach" -> reach(facts);
            default -> "";
        };
    }

    private static String speed(Map<String, Double> f) {
        Double offset = f.get("offset");
        Double tolerance = f.get("tolerance");
        // The simulation account wins whenever both facts exist and the tolerance is positive,
        // which also keeps the division non-zero. Example: offset 0.09 and tolerance 0.03 gives a
        // ratio shown as "3".
        if (offset != null && tolerance != null && tolerance > 0) {
            // Simulation-based account: how far the closest replayed movement was from the report.
            long branches = Math.round(f.getOrDefault("branches", 0.0));
            return "The server replayed this movement every way a legitimate client could have produced it"
                    + (branches > 0 ? " — " + branches + " combinations of input, sprinting, jumping and pending knockback —"
                    : "")
                    + " and the closest any of them came to the reported position was " + fmt(offset, 4)
                    + " blocks away. The allowance for latency, collisions and everything else unknowable was "
                    + fmt(tolerance, 4) + " blocks; the player was "
                    + fmt(offset / tolerance, 1) + " times past it.";
        }
        // Fallback for facts from the windowed ratio measure; it needs both the ratio and the
        // window count.
        Double ratio = f.get("worst_ratio");
        Double windows = f.get("sustained_windows");
        if (ratio != null && windows != null) {
            return "Distance covered stayed past the ceiling on lawful movement for "
                    + Math.round(windows) + " capture windows in a row, peaking at "
                    + fmt(ratio, 2) + " times that ceiling. Knockback and the player's own "
                    + "attributes had already widened the ceiling before anything counted.";
        }
        return "";
    }

    private static String flight(Map<String, Double> f) {
        StringBuilder out = new StringBuilder();
        Double air = f.get("air_ticks");
        // The three flight sentences are independent. Each is added only when its facts are
        // present and, for gravity and hover, past the limit, so the result can be empty.
        if (air != null) {
            out.append("Airborne for ").append(Math.round(air)).append(" ticks with nothing")
                    .append(" that lawfully holds a player up.");
        }
        Double gravityErr = f.get("gravity_error");
        Double gravityTol = f.get("gravity_tolerance");
        if (gravityErr != null && gravityTol != null && gravityErr > gravityTol) {
            // expected_dy and dy default to 0 when absent, but the gravity sentence still only
            // appears when the error exceeds its tolerance.
            sentence(out).append("Free fall fixes how vertical speed changes each tick: this tick")
                    .append(" demanded ").append(fmt(f.getOrDefault("expected_dy", 0.0), 4))
                    .append(" blocks of vertical motion and the client reported ")
                    .append(fmt(f.getOrDefault("dy", 0.0), 4)).append(", missing gravity by ")
                    .append(fmt(gravityErr, 4)).append(" against a tolerance of ")
                    .append(fmt(gravityTol, 4)).append(".");
        }
        Double hover = f.get("hover_ticks");
        Double hoverLimit = f.get("hover_limit");
        if (hover != null && hoverLimit != null && hover > hoverLimit) {
            sentence(out).append("Altitude held level for ").append(Math.round(hover))
                    .append(" consecutive ticks — a falling body cannot hold height, and ")
                    .append(Math.round(hoverLimit)).append(" ticks is already past every")
                    .append(" lawful hang.");
        }
        return out.toString();
    }

    private static String killAura(Map<String, Double> f) {
        StringBuilder out = new StringBuilder();
        Double smoothness = f.get("smoothness");
        // When smoothness is present, the method returns after this part, and the swing, angle,
        // silent-aim and spread facts are not described. Example: 0.873 is shown as 87%.
        if (smoothness != null) {
            out.append("Consecutive mouse movements scaled into one another ")
                    .append(Math.round(smoothness * 100)).append("% of the time — a smoothed")
                    .append(" curve, not a hand.");
            // The quantisation sentence is added only for a positive value; an absent value reads
            // as 0.
            if (f.getOrDefault("quantisation", 0.0) > 0) {
                sentence(out).append("The same window's pitch movements shared no common hardware")
                        .append(" step, which is what a computed rotation produces and a mouse")
                        .append(" cannot.");
            }
            return out.toString();
        }
        Double missing = f.get("missing_swings");
        Double needed = f.get("required_missing_swings");
        // Uses greater-or-equal, so reaching the required count is enough, unlike the strict
        // comparisons used elsewhere.
        if (missing != null && needed != null && missing >= needed) {
            out.append(Math.round(missing)).append(" attacks in a row arrived without the arm")
                    .append(" swing a real client sends with every attack.");
        }
        Double angle = f.get("aim_angle");
        Double limit = f.get("max_aim_angle");
        if (angle != null && limit != null && angle > limit) {
            sentence(out).append("The attack landed on a target ").append(Math.round(angle))
                    .append(" degrees away from where the player was looking; landing a hit")
                    .append(" requires facing the target.");
        }
        if (f.getOrDefault("silent_aim", 0.0) > 0) {
            sentence(out).append("Attacks kept landing while the view held almost perfectly still")
                    .append(" — ").append(fmt(f.getOrDefault("mean_rotation", 0.0), 4))
                    .append(" degrees of movement across the recent window, when tracking a")
                    .append(" target takes constant correction.");
        }
        Double spread = f.get("aim_spread");
        Double spreadLimit = f.get("max_aim_spread");
        // Triggers when spread is below the limit: too little aim wander is the finding.
        if (spread != null && spreadLimit != null && spread < spreadLimit) {
            sentence(out).append("Across ")
                    .append(Math.round(f.getOrDefault("spread_samples", 0.0)))
                    .append(" swings on a moving target, aim wander spread ")
                    .append(fmt(spread, 3)).append(" hitbox-radii; the steadiest honest mouse aim")
                    .append(" spreads several times wider.");
        }
        return out.toString();
    }

    private static String reach(Map<String, Double> f) {
        Double distance = f.get("reach");
        Double limit = f.get("limit");
        // Both the distance and the limit are required; without either, nothing is said.
        if (distance == null || limit == null) return "";
        return "The hit connected from " + fmt(distance, 2)
                + " blocks away, measured from the attacker's eye to the nearest face of the target's"
                + " hitbox — taking the most favourable of "
                + Math.round(f.getOrDefault("positions_tested", 1.0))
                + " positions the target's client could have been showing across "
                + Math.round(f.getOrDefault("lag_ticks", 0.0)) + " ticks of measured latency. With a"
                + " full block of grace on top of the reach limit, anything under " + fmt(limit, 2)
                + " blocks was excused.";
    }

    private static StringBuilder sentence(StringBuilder out) {
        // A space is added only after existing text, so the first sentence never starts with one.
        return out.length() > 0 ? out.append(' ') : out;
    }

    private static String fmt(double value, int decimals) {
        // Locale.ROOT guarantees a dot separator, which the trimming relies on. Example: fmt(0.12,
        // 4) gives "0.1200", then "0.12"; fmt(3.0, 1) gives "3.0", then "3"; with 0 decimals there
        // is no dot, so "10" keeps its zero.
        String v = String.format(Locale.ROOT, "%." + decimals + "f", value);
        if (v.contains(".")) v = v.replaceAll("0+$", "").replaceAll("\\.$", "");
        return v;
    }
}
