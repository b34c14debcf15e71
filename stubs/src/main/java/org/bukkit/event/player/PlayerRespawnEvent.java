/* Stand-in for Bukkit's PlayerRespawnEvent. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Has no respawn location, unlike Bukkit's.
 */
public final class PlayerRespawnEvent extends PlayerEvent {
    public PlayerRespawnEvent(Player player) {
        super(player);
    }
}
