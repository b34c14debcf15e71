/* Stand-in for Bukkit's BukkitTask: a scheduled task, once or repeating. */
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
