/* The stand-in server's name bans (Bukkit's BanList of type NAME), kept in memory. */
package standin;

import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.BanEntry;
import org.bukkit.BanList;

/**
 * Name bans kept in a concurrent map under lower-cased names, so lookups ignore case; expired
 * entries are dropped when looked up or listed, and each entry records when it was added.
 */
final class NameBans implements BanList<String> {
    private final Map<String, BanEntry<String>> entries = new ConcurrentHashMap<>();

    @Override
    public BanEntry<String> addBan(String target, String reason, Date expires, String source) {
        BanEntry<String> entry = new Entry(target, reason, new Date(), expires, source);
        entries.put(target.toLowerCase(Locale.ROOT), entry);
        return entry;
    }

    /** An expired ban is dropped here. */
    @Override
    public BanEntry<String> getBanEntry(String target) {
        String key = target.toLowerCase(Locale.ROOT);
        BanEntry<String> entry = entries.get(key);
        if (entry != null && entry.getExpiration() != null && !entry.getExpiration().after(new Date())) {
            entries.remove(key);
            return null;
        }
        return entry;
    }

    @Override
    public Set<BanEntry<String>> getBanEntries() {
        Set<BanEntry<String>> out = new HashSet<>();
        for (String key : entries.keySet()) {
            BanEntry<String> entry = getBanEntry(key);
            if (entry != null) {
                out.add(entry);
            }
        }
        return out;
    }

    @Override
    public void pardon(String target) {
        entries.remove(target.toLowerCase(Locale.ROOT));
    }

    private record Entry(String getTarget, String getReason, Date getCreated, Date getExpiration, String getSource)
            implements BanEntry<String> {
    }
}
