/* Stand-in for Bukkit's BanEntry: one ban on a ban list. */
package org.bukkit;

import java.util.Date;

public interface BanEntry<T> {
    /** The target's name. */
    String getTarget();

    String getReason();

    Date getCreated();

    Date getExpiration();

    String getSource();
}
