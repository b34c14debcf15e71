/* Stand-in for Bukkit's PlayerJoinEvent. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Carries no join message, unlike Bukkit's.
 */
public final class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player player) {
        super(player);
    }
}
