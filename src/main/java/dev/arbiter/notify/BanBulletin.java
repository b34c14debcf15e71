package dev.arbiter.notify;

import dev.arbiter.config.Messages;
import dev.arbiter.inference.Category;
import dev.arbiter.store.ViolationStore;
import dev.arbiter.util.Messenger;

import java.util.function.Supplier;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Every so often, a chat line saying how many cheaters were banned lately: cheat detection
 * punishes silently, so this is how players learn it works. A window with no bans sends nothing.
 */
public final class BanBulletin {

    private final JavaPlugin plugin;
    private final ViolationStore store;
    private final Supplier<Messages> messages;
    private BukkitTask task;

    public BanBulletin(JavaPlugin plugin, ViolationStore store, Supplier<Messages> messages) {
        this.plugin = plugin;
        this.store = store;
        this.messages = messages;
    }

    /** (Re)starts the timer; an interval of 0 stops it. Without broadcast, only arbiter.bulletin holders hear it. */
    public void configure(boolean broadcast, int intervalMinutes, int lookbackDays) {
        stop();
        if (intervalMinutes <= 0) {
            return;
        }
        long ticks = intervalMinutes * 1200L;
        task = plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin,
                () -> announce(broadcast, lookbackDays), ticks, ticks);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    /** Counts off the main thread, then sends on it. */
    private void announce(boolean broadcast, int lookbackDays) {
        long since = System.currentTimeMillis() - lookbackDays * 86_400_000L;
        String hacking = Category.HACKING.key();
        long bans = store.countActions("BAN", hacking, since) + store.countActions("TEMPBAN", hacking, since);
        if (bans == 0) {
            return;
        }
        String line = messages.get().get("bulletin",
                "count", String.valueOf(bans), "days", String.valueOf(lookbackDays));
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            for (Player player : plugin.getServer().getOnlinePlayers()) {
                if (broadcast || player.hasPermission("arbiter.bulletin")) {
                    Messenger.send(player, line);
                }
            }
        });
    }
}
