/* Stand-in for Bukkit's Event: the base of every event, with the cancelled state a handler may set. */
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
