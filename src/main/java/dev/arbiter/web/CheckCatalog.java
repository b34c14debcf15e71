package dev.arbiter.web;

/**
 * Everything the panel explains about its anticheat checks: what each one
 * looks for, where it is likely to be wrong, and the presets for acting on
 * what it finds.
 *
 * <p>Written for someone running a server, not for someone who builds
 * statistical models. The {@code about} sentences describe the player's
 * behaviour; the {@code risk} sentences say what is hard to tell apart
 * from that behaviour.
 */
public final class CheckCatalog {
    private CheckCatalog() {}

    /** A setting that only some checks have. The panel builds one field per entry. */
    public record Param(String key, String type, String label, String help, String fallback) {}

    /** A named setting for how sure Arbiter has to be before it acts. */
    public record Level(String id, String label, String help, double minConfidence) {}

    /** One check, as the panel describes it. */
    public record Check(String id, String name, String category, String about, String risk,
            double ceiling, double minConfidence, double points, boolean experimental,
            java.util.List<Param> params) {}

    /**
     * The offsets are uneven: lenient raises the floor by 0.10, but strict lowers it by only 0.08.
     * For Speed at 0.60 that gives 0.70 and 0.52.
     */
    private static final double LENIENT_CONFIDENCE = 0.10;
    private static final double STRICT_CONFIDENCE = -0.08;

    /**
     * The type string picks which kind of field the panel builds. The fallback is kept as text, as
     * in "3.1", whatever the type.
     */
    private static Param doubleParam(String key, String label, String help, String fallback) {
        return new Param(key, "double", label, help, fallback);
    }

    private static Param intParam(String key, String label, String help, String fallback) {
        return new Param(key, "int", label, help, fallback);
    }

    /**
     * This list is unmodifiable and cannot hold null entries. Each id must be unique, because
     * BY_ID is built from these ids.
     */
    public static final java.util.List<Check> CHECKS = java.util.List.of(
            new Check("movement.speed",
                    "Speed",
                    "movement",
                    "Moving faster than the player's own state allows, measured against a simulation of what the client could have done.",
                    "Heavy server lag and unusual pushing between players both widen real movement; the check already loosens for both, but a very unstable server is where it will complain first.",
                    0.75, 0.60, 1.0, false, java.util.List.of()),
            new Check("movement.flight",
                    "Flight",
                    "movement",
                    "Staying airborne without anything holding the player up, or falling more slowly than gravity allows.",
                    "Plugin-driven movement — launch pads, custom jumps, grappling hooks — looks exactly like flight unless the plugin puts the player in a state Arbiter can see.",
                    0.90, 0.65, 1.5, false, java.util.List.of()),
            new Check("combat.killaura",
                    "Kill Aura",
                    "combat",
                    "Attacking without the arm swing a real client always sends, hitting a target the player never turned towards, or aiming too steadily for a hand on a mouse.",
                    "The rotation and aim-steadiness halves only run for mouse input, since controllers and touch are smoothed by the platform itself. The swing half is a protocol fact and holds for everyone.",
                    0.55, 0.55, 1.5, false, java.util.List.of(
                            intParam("required-missing-swings", "Swingless attacks before it counts",
                                    "How many attacks may arrive without an animation first.", "3"),
                            intParam("aim-precision-samples", "Swings before judging aim steadiness",
                                    "Attacks on one moving target before the steadiness of the aim is worth a verdict.", "14"))),
            new Check("combat.reach",
                    "Reach",
                    "combat",
                    "Hitting from further away than the player could reach, measured against where the target actually appeared on their screen.",
                    "This is the check most likely to punish a bad connection elsewhere, so it deliberately takes the most generous position the player's client could have been showing. Raise the limit before you lower it.",
                    0.55, 0.55, 1.0, false, java.util.List.of(
                            doubleParam("maximum-reach", "Reach limit",
                                    "Blocks from eye to hitbox. Vanilla survival is 3.0; the default sits just above because the server's own hit registration is approximate. A full block of grace is granted on top before anything counts.", "3.1"),
                            doubleParam("bedrock-bonus", "Extra reach for Bedrock",
                                    "Bedrock players arrive through a translation proxy, which adds delay they did not choose.", "0.5"))));

    /**
     * Collectors.toMap throws on a repeated key, so a duplicate check id stops the class from
     * loading.
     */
    private static final java.util.Map<String, Check> BY_ID =
            CHECKS.stream().collect(java.util.stream.Collectors.toMap(Check::id, c -> c));

    /**
     * Returns null for an id that is not in CHECKS.
     */
    public static Check byId(String id) {
        return BY_ID.get(id);
    }

    /**
     * The presets move the check's own confidence floor up (lenient) or down
     * (strict), rounded to two decimals and kept between 0.30 and 0.95.
     */
    public static java.util.List<Level> levels(Check check) {
        // Only lenient and strict are clamped; balanced is the check's own floor exactly as given.
        // Kill Aura at 0.55 yields 0.65, 0.55 and 0.47.
        return java.util.List.of(
                new Level("lenient", "Lenient",
                        "Needs more evidence before it says anything. Choose this while you are "
                                + "still watching, or for a check that has been noisy on your server.",
                        clamp(check.minConfidence() + LENIENT_CONFIDENCE)),
                new Level("balanced", "Balanced",
                        "The tested default. Start here.",
                        check.minConfidence()),
                new Level("strict", "Strict",
                        "Acts on less. Only worth it once you have watched this check on your own "
                                + "server and seen it be right.",
                        clamp(check.minConfidence() + STRICT_CONFIDENCE)));
    }

    /** Which preset, if any, the current number corresponds to. */
    public static String levelOf(Check check, double minConfidence) {
        // Presets are tried in the order lenient, balanced, strict, and the first match wins.
        // Clamping can make two presets equal: with a floor of 0.95, lenient is also 0.95, and the
        // answer is lenient.
        for (Level level : levels(check)) {
            // This compares with a tolerance, because a value read back from settings may differ
            // from the preset in its last binary digits.
            if (Math.abs(level.minConfidence() - minConfidence) < 0.000001) {
                return level.id();
            }
        }
        // Returned for any value more than 0.000001 away from every preset.
        return "custom";
    }

    private static double round(double value) {
        // Rounds to two decimals. 0.55 + 0.10 comes out slightly above 0.65 in binary, and this
        // brings it back to 0.65.
        return Math.round(value * 100) / 100.0;
    }

    private static double clamp(double value) {
        // Rounding happens before the limits, so the result is always a two-decimal value from
        // 0.30 to 0.95. For example, 0.22 becomes 0.30 and 1.05 becomes 0.95.
        return Math.min(0.95, Math.max(0.30, round(value)));
    }

}
