/* Stand-in for Bukkit's PluginManager: loads, enables and disables plug-ins and delivers events (the stand-in's is standin.Plugins). */
package org.bukkit.plugin;

import java.io.File;
import java.util.Set;
import org.bukkit.event.Event;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permissible;

public interface PluginManager {
    Plugin getPlugin(String name);

    Plugin[] getPlugins();

    /** Reads the jar's plugin.yml and creates its main class; does not enable it. */
    Plugin loadPlugin(File file) throws InvalidPluginException, InvalidDescriptionException;

    void enablePlugin(Plugin plugin);

    void disablePlugin(Plugin plugin);

    /** Registers the listener's methods marked @EventHandler. */
    void registerEvents(Listener listener, Plugin plugin);

    void callEvent(Event event);

    /** The online players holding the node. */
    Set<Permissible> getPermissionSubscriptions(String node);
}
