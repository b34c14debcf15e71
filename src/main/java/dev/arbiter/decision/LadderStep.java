package dev.arbiter.decision;

/**
 * One rung of the escalation ladder: once a player's accumulated points reach
 * {@code atPoints}, apply {@code action} (for {@code durationSeconds} if it is a
 * mute or temp-ban).
 */
public record LadderStep(double atPoints, PunishmentAction action, long durationSeconds) {}
