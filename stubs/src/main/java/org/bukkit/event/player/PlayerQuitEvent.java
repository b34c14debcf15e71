/* Stand-in for Bukkit's PlayerQuitEvent. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Carries no quit message, unlike Bukkit's.
 */
public final class PlayerQuitEvent extends PlayerEvent {
    public PlayerQuitEvent(Player player) {
        super(player);
    }
}
