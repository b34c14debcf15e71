package dev.arbiter.decision;

import dev.arbiter.rules.RuleEvaluation;
import dev.arbiter.store.PlayerRecord;
import dev.arbiter.store.PointScope;
import dev.arbiter.store.ViolationStore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * Turns (player state + message verdict) into a {@link Decision}.
 *
 * Points accumulate additively and decay linearly with time, so a bad week
 * fades but repeated problems escalate. An instant rule's action wins over the
 * ladder's when it is at least as severe.
 */
public final class DecisionEngine {

    private final ViolationStore store;
    private final PointScope scope;
    private final List<LadderStep> ladder;          // sorted by atPoints ascending
    private final double decayPointsPerHour;
    private final long instantDefaultDurationSeconds;
    private final boolean alwaysWarnFirst;

    public DecisionEngine(ViolationStore store, PointScope scope, List<LadderStep> ladder,
                          double decayPointsPerHour, long instantDefaultDurationSeconds, boolean alwaysWarnFirst) {
        this.store = store;
        this.scope = scope;
        // Copied before sorting: the caller's list may be immutable, as List.of from the defaults
        // is, and would throw on sort.
        this.ladder = new ArrayList<>(ladder);
        this.ladder.sort(Comparator.comparingDouble(LadderStep::atPoints));
        this.decayPointsPerHour = decayPointsPerHour;
        this.instantDefaultDurationSeconds = instantDefaultDurationSeconds;
        this.alwaysWarnFirst = alwaysWarnFirst;
    }

    public Decision decide(UUID uuid, RuleEvaluation eval, long now) {
        PlayerRecord record = store.load(uuid, scope, now);

        // Decay accumulated points by elapsed time since the last update.
        double elapsedHours = Math.max(0, (now - record.updatedMillis()) / 3_600_000.0);
        // Example: 10 points at 0.5 per hour after 6 hours leaves 7. The clamps stop a backwards
        // clock from adding points and keep the total at or above 0.
        double decayed = Math.max(0, record.points() - decayPointsPerHour * elapsedHours);

        double total = decayed + eval.score();
        // Saved before the action is picked, so every call adds its score and restarts the decay
        // clock, even when nothing is done or the warn-first rule softens the outcome.
        store.save(new PlayerRecord(uuid, total, now), scope);

        // Highest rung reached by accumulated points.
        LadderStep ladderStep = highestReached(total);
        PunishmentAction ladderAction = ladderStep == null ? PunishmentAction.NONE : ladderStep.action();

        // Instant floor: the instant action is taken when it is at least as severe as the ladder's.
        PunishmentAction chosen = eval.instant().isAtLeast(ladderAction) ? eval.instant() : ladderAction;
        // Flagged instant only when the rule strictly outranked the ladder; an equal action is
        // credited to the ladder.
        boolean instant = chosen == eval.instant() && eval.instant() != PunishmentAction.NONE
                && !eval.instant().equals(ladderAction);

        // A player who has never been warned gets a warning instead of a mute or worse.
        if (alwaysWarnFirst
                && chosen.isAtLeast(PunishmentAction.MUTE)
                && !store.hasBeenWarned(uuid)) {
            chosen = PunishmentAction.WARN;
            instant = false;
        }

        // Uses the reached rung even when the instant rule chose the action; an instant MUTE over
        // a WARN rung takes the first MUTE rung's duration, 600s with chat defaults.
        long duration = durationFor(chosen, ladderStep);
        LadderStep next = nextPunishment(total);
        // A real threshold is never 0 here: only rungs strictly above a non-negative total are
        // returned, so 0 can only mean none.
        double nextThreshold = next == null ? 0 : next.atPoints();
        PunishmentAction nextAction = next == null ? PunishmentAction.NONE : next.action();
        return new Decision(chosen, duration, eval.score(), total, eval.topCategory(), instant, nextThreshold, nextAction);
    }

    /** A player's current accumulated points after decay, with how close they are to the next consequence. */
    public Standing standing(UUID uuid, long now) {
        // Same decay as decide, but nothing is saved, so checking a standing neither resets the
        // decay clock nor adds points.
        PlayerRecord record = store.load(uuid, scope, now);
        double elapsedHours = Math.max(0, (now - record.updatedMillis()) / 3_600_000.0);
        double points = Math.max(0, record.points() - decayPointsPerHour * elapsedHours);
        LadderStep next = nextPunishment(points);
        return new Standing(points, next == null ? 0 : next.atPoints(),
                next == null ? PunishmentAction.NONE : next.action());
    }

    public record Standing(double points, double nextThreshold, PunishmentAction nextAction) {}

    /** The next rung above the given points that mutes or worse. */
    private LadderStep nextPunishment(double total) {
        for (LadderStep step : ladder) {
            if (step.atPoints() > total && step.action().isAtLeast(PunishmentAction.MUTE)) {
                return step;
            }
        }
        return null;
    }

    private LadderStep highestReached(double total) {
        LadderStep reached = null;
        for (LadderStep step : ladder) {
            if (total >= step.atPoints()) {
                reached = step;     // ladder ascends, so the last qualifying rung is highest
            } else {
                break;
            }
        }
        return reached;
    }

    private long durationFor(PunishmentAction action, LadderStep ladderStep) {
        if (action != PunishmentAction.MUTE && action != PunishmentAction.TEMPBAN) {
            return 0;   // WARN/KICK/BAN carry no duration; NONE neither
        }
        // Prefer the duration of the rung that produced this action; fall back to
        // the first rung with the same action, else the instant default.
        if (ladderStep != null && ladderStep.action() == action) {
            return ladderStep.durationSeconds();
        }
        for (LadderStep step : ladder) {
            if (step.action() == action) {
                return step.durationSeconds();
            }
        }
        return instantDefaultDurationSeconds;
    }
}
