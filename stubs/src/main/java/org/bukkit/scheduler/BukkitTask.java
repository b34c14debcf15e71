/* Stand-in for Bukkit's BukkitTask: a scheduled task, once or repeating. */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public final class BukkitTask {
    final Plugin plugin;
    final Runnable task;
    final long period;
    final boolean async;
    long next;
    volatile boolean cancelled;

    BukkitTask(Plugin plugin, Runnable task, long next, long period, boolean async) {
        this.plugin = plugin;
        this.task = task;
        this.next = next;
        this.period = period;
        this.async = async;
    }

    public void cancel() {
        cancelled = true;
    }
}
