/* Stand-in for Bukkit's AsyncPlayerChatEvent: chat, fired off the main thread (Spigot). */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public final class AsyncPlayerChatEvent extends PlayerEvent {
    private final String message;

    public AsyncPlayerChatEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
