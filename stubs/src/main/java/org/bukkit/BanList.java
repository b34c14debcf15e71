/* Stand-in for Bukkit's BanList: the server's name bans, kept in memory. */
package org.bukkit;

import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class BanList<T> {
    public enum Type { NAME }

    private final Map<String, BanEntry<T>> entries = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public BanEntry<T> addBan(String target, String reason, Date expires, String source) {
        BanEntry<T> entry = new BanEntry<>((T) target, reason, new Date(), expires, source);
        entries.put(target.toLowerCase(Locale.ROOT), entry);
        return entry;
    }

    /** The target's ban, or null when there is none; an expired ban is dropped here. */
    public BanEntry<T> getBanEntry(String target) {
        String key = target.toLowerCase(Locale.ROOT);
        BanEntry<T> entry = entries.get(key);
        if (entry != null && entry.getExpiration() != null && !entry.getExpiration().after(new Date())) {
            entries.remove(key);
            return null;
        }
        return entry;
    }

    public Set<BanEntry<T>> getBanEntries() {
        Set<BanEntry<T>> out = new HashSet<>();
        for (String key : entries.keySet()) {
            BanEntry<T> entry = getBanEntry(key);
            if (entry != null) {
                out.add(entry);
            }
        }
        return out;
    }

    public void pardon(String target) {
        entries.remove(target.toLowerCase(Locale.ROOT));
    }
}
