/* Stand-in for Bukkit's scheduler: a main thread running due tasks 20 times a second, and an async pool. */
package org.bukkit.scheduler;

import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private static final long TICK_NANOS = 50_000_000L;

    private final Queue<BukkitTask> tasks = new ConcurrentLinkedQueue<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Scheduler async");
        thread.setDaemon(true);
        return thread;
    });
    private final Thread main = new Thread(this::run, "Server thread");
    private volatile boolean running = true;
    private volatile long tick;

    public BukkitScheduler() {
        main.setDaemon(true);
        main.start();
    }

    private void run() {
        long due = System.nanoTime();
        while (running) {
            tick++;
            for (BukkitTask task : tasks) {
                if (task.cancelled) {
                    tasks.remove(task);
                } else if (task.next <= tick) {
                    if (task.period > 0) {
                        task.next = tick + task.period;
                    } else {
                        tasks.remove(task);
                    }
                    if (task.async) {
                        async.execute(() -> execute(task));
                    } else {
                        execute(task);
                    }
                }
            }
            due += TICK_NANOS;
            LockSupport.parkNanos(due - System.nanoTime());
        }
    }

    private static void execute(BukkitTask task) {
        try {
            task.task.run();
        } catch (Throwable e) {
            Logger.getLogger("").log(Level.WARNING, "A task for "
                    + (task.plugin == null ? "the server" : task.plugin.getName()) + " generated an exception", e);
        }
    }

    private BukkitTask schedule(Plugin plugin, Runnable task, long delay, long period, boolean async) {
        BukkitTask scheduled = new BukkitTask(plugin, task, tick + Math.max(1, delay), period, async);
        tasks.add(scheduled);
        return scheduled;
    }

    /** Runs on the main thread at the next tick. */
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0, false);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0, true);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period), false);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period), true);
    }

    /** Calls on the main thread at the next tick; waiting for it on the main thread never ends. */
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        schedule(plugin, future, 0, 0, false);
        return future;
    }

    public void cancelTasks(Plugin plugin) {
        tasks.forEach(task -> {
            if (task.plugin == plugin) {
                task.cancel();
            }
        });
    }

    /** Stops the main thread and the async pool (stand-in server shutdown). */
    public void shutdown() {
        running = false;
        async.shutdown();
    }
}
