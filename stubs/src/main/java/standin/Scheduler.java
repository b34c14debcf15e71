/* The stand-in server's scheduler (Bukkit's BukkitScheduler): a main thread running due tasks 20 times a second, and an async pool. */
package standin;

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
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class Scheduler implements BukkitScheduler {
    private static final long TICK_NANOS = 50_000_000L;

    private final Queue<Task> tasks = new ConcurrentLinkedQueue<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Scheduler async");
        thread.setDaemon(true);
        return thread;
    });
    private final Thread main = new Thread(this::run, "Server thread");
    private volatile boolean running = true;
    private volatile long tick;

    Scheduler() {
        main.setDaemon(true);
        main.start();
    }

    private void run() {
        long due = System.nanoTime();
        while (running) {
            tick++;
            for (Task task : tasks) {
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

    private static void execute(Task task) {
        try {
            task.task.run();
        } catch (Throwable e) {
            Logger.getLogger("").log(Level.WARNING, "A task for "
                    + (task.plugin == null ? "the server" : task.plugin.getName()) + " generated an exception", e);
        }
    }

    private Task schedule(Plugin plugin, Runnable task, long delay, long period, boolean async) {
        // Tasks of a disabled plug-in are accepted here, whereas Bukkit's scheduler throws
        // IllegalPluginAccessException.
        Task scheduled = new Task(plugin, task, tick + Math.max(1, delay), period, async);
        tasks.add(scheduled);
        return scheduled;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0, false);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0, true);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period), false);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period), true);
    }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        schedule(plugin, future, 0, 0, false);
        return future;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        tasks.forEach(task -> {
            if (task.plugin == plugin) {
                task.cancel();
            }
        });
    }

    /** Stops the main thread and the async pool (stand-in server shutdown). */
    void shutdown() {
        running = false;
        async.shutdown();
    }

    private static final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable task;
        final long period;
        final boolean async;
        long next;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable task, long next, long period, boolean async) {
            this.plugin = plugin;
            this.task = task;
            this.next = next;
            this.period = period;
            this.async = async;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
