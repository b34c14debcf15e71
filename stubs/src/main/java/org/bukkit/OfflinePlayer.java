/* Stand-in for Bukkit's OfflinePlayer: a player the server knows by id, online or not. */
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    /** The last known name, or null for a player the server has never seen. */
    String getName();
}
