/* Stand-in for Bukkit's Event: the base of every event; holds the cancelled state of the Cancellable ones. */
package org.bukkit.event;

public abstract class Event {
    private volatile boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
