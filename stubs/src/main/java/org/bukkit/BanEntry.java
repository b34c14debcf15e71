/* Stand-in for Bukkit's BanEntry: one ban on a ban list. */
package org.bukkit;

import java.util.Date;

public record BanEntry<T>(T getTarget, String getReason, Date getCreated, Date getExpiration, String getSource) {
}
