/* Stand-in for Bukkit's PlayerTeleportEvent. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Has no from, to or cause, unlike Bukkit's.
 */
public final class PlayerTeleportEvent extends PlayerEvent {
    public PlayerTeleportEvent(Player player) {
        super(player);
    }
}
