package dev.arbiter.decision;

import java.util.ArrayList;
import java.util.List;

/**
 * The escalation ladder for anticheat detections. Its rungs may only warn or
 * ban; any other action configured for it is dropped and reported.
 */
public final class AnticheatLadder {

    /** The shipped rungs: a warning, then a ban. */
    public static List<LadderStep> defaults() {
        return List.of(
                new LadderStep(3, PunishmentAction.WARN, 0),
                new LadderStep(25, PunishmentAction.BAN, 0));
    }

    private AnticheatLadder() {}

    /** The only actions a cheating ladder may ever contain. */
    public static boolean permitted(PunishmentAction action) {
        // NONE does not pass: parse turns an unknown action word into NONE, so a misspelt rung is
        // reported rather than kept as a do-nothing rung.
        return action == PunishmentAction.WARN || action == PunishmentAction.BAN;
    }

    /**
     * Remove rungs the anticheat may not climb to. Returns the usable steps;
     * each rejected one is reported so the operator knows what was ignored.
     */
    public static List<LadderStep> filter(List<LadderStep> configured, List<String> problems) {
        List<LadderStep> kept = new ArrayList<>();
        // Configured order is kept; the engine sorts rungs by points itself. Every rejected rung
        // appends one line to problems, which is never cleared here.
        for (LadderStep step : configured) {
            if (permitted(step.action())) {
                kept.add(step);
                continue;
            }
            problems.add("punishments.yml anticheat.ladder: the rung at " + step.atPoints()
                    + " asks for " + step.action()
                    + ", which the anticheat never issues — rung ignored. "
                    + "Cheating is warned or banned, nothing else.");
        }
        return kept;
    }
}
