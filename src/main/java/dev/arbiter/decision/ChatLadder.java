package dev.arbiter.decision;

import java.util.ArrayList;
import java.util.List;

/**
 * The escalation ladder for chat. Its rungs may only warn or mute; removing
 * a player from the server is left to staff.
 *
 * A ladder carrying a disallowed rung is still loaded, but the offending rung
 * is dropped and reported, so the operator can see why a rung they wrote
 * never fires.
 */
public final class ChatLadder {

    /** The shipped rungs: warn, then escalating mutes. */
    public static List<LadderStep> defaults() {
        // Durations are in seconds. The engine sorts rungs by points, so the order here is only
        // for reading; the last mute's 0 is passed through unchanged as its duration.
        return List.of(
                new LadderStep(3,  PunishmentAction.WARN, 0),
                new LadderStep(8,  PunishmentAction.MUTE, 600),      // 10m
                new LadderStep(15, PunishmentAction.MUTE, 3600),     // 1h
                new LadderStep(25, PunishmentAction.MUTE, 86400),    // 24h
                new LadderStep(40, PunishmentAction.MUTE, 0));
    }

    private ChatLadder() {}

    /** The only actions a chat ladder may ever contain. */
    public static boolean permitted(PunishmentAction action) {
        // NONE is allowed, so a rule's instant may be NONE; filter still reports a NONE rung, which
        // is what parse makes of an action word it does not recognise.
        return action == PunishmentAction.WARN || action == PunishmentAction.MUTE || action == PunishmentAction.NONE;
    }

    /**
     * Remove rungs chat may not climb to. Returns the usable steps; each
     * rejected one is reported so the operator knows what was ignored.
     */
    public static List<LadderStep> filter(List<LadderStep> configured, List<String> problems) {
        List<LadderStep> kept = new ArrayList<>();
        // problems is appended to, not replaced, so one list can gather reports from several
        // ladders.
        for (LadderStep step : configured) {
            if (step.action() != PunishmentAction.NONE && permitted(step.action())) {
                kept.add(step);
                continue;
            }
            problems.add("punishments.yml chat.ladder: the rung at " + step.atPoints()
                    + " asks for " + step.action()
                    + ", which chat never issues — rung ignored. "
                    + "Chat warns and mutes; removing somebody from the server is a staff decision.");
        }
        return kept;
    }
}
