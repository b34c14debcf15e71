package dev.arbiter.punishment;

import org.bukkit.entity.Player;

/**
 * Performs punishment actions against a player, either through the host server
 * or through configured commands.
 */
public interface PunishmentProvider {

    void warn(Player player, String reason);

    void mute(Player player, long durationSeconds, String reason);

    void kick(Player player, String reason);

    /**
     * Durations are seconds; both providers here treat zero or less as a permanent ban.
     */
    void ban(Player player, long durationSeconds, String reason);
}
