/* Stand-in for Bukkit's HandlerList: the registered event handlers. */
package org.bukkit.event;

import org.bukkit.Bukkit;
import standin.Plugins;

public final class HandlerList {
    private HandlerList() {
    }

    public static void unregisterAll(Listener listener) {
        ((Plugins) Bukkit.getPluginManager()).unregister(listener);
    }
}
