/* Stand-in for Bukkit's BanList: a list of bans by target. */
package org.bukkit;

import java.util.Date;
import java.util.Set;

public interface BanList<T> {
    enum Type { NAME }

    BanEntry<T> addBan(String target, String reason, Date expires, String source);

    /** The target's ban, or null when there is none. */
    BanEntry<T> getBanEntry(String target);

    Set<BanEntry<T>> getBanEntries();

    void pardon(String target);
}
