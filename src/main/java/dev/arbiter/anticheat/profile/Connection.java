package dev.arbiter.anticheat.profile;

/** What kind of connection a player has. */
public record Connection(boolean bedrock, InputMode inputMode) {}
