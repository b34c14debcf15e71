/* The stand-in server's plug-in manager (Bukkit's PluginManager): loads, enables and disables plug-ins, delivers events, knows permission defaults. */
package standin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permissible;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.PluginClassLoader;

public final class Plugins implements PluginManager {
    private static final Logger LOG = Logger.getLogger("");

    private final GameServer server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();

    Plugins(GameServer server) {
        this.server = server;
    }

    @Override
    public synchronized Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public synchronized Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    /** Reads the jar's plugin.yml and creates its main class in a class loader of its own; does not enable it. */
    @Override
    public Plugin loadPlugin(File file) throws InvalidPluginException, InvalidDescriptionException {
        PluginDescriptionFile description;
        try (JarFile jar = new JarFile(file)) {
            ZipEntry yml = jar.getEntry("plugin.yml");
            if (yml == null) {
                throw new InvalidDescriptionException("Jar does not contain plugin.yml", null);
            }
            description = new PluginDescriptionFile(jar.getInputStream(yml));
        } catch (IOException e) {
            throw new InvalidDescriptionException(e.toString(), e);
        }
        JavaPlugin plugin;
        try {
            // Commands are registered here at load time, under their lowercase name only. Bukkit
            // registers a plug-in's commands when it is enabled, and adds their aliases and a
            // label prefixed with the plug-in's name.
            plugin = new PluginClassLoader(server, description, file, getClass().getClassLoader()).plugin();
        } catch (InvalidPluginException e) {
            throw e;
        } catch (Throwable e) {
            throw new InvalidPluginException(e.toString(), e);
        }
        synchronized (this) {
            plugins.put(description.getName(), plugin);
        }
        permissionDefaults.putAll(description.permissions);
        for (String command : description.commands) {
            server.getCommandMap().put(command.toLowerCase(Locale.ROOT), new PluginCommand(plugin));
        }
        // Declared libraries are never downloaded here, unlike Bukkit's loader, so their classes
        // must already be on the server's class path.
        for (String library : description.getLibraries()) {
            plugin.getLogger().info("Library " + library + " is taken from the server's class path");
        }
        return plugin;
    }

    @Override
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        // Unlike Bukkit, no PluginEnableEvent is fired after enabling.
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable e) {
            LOG.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName() + " (Is it up to date?)", e);
        }
    }

    /** Runs onDisable, then cancels the plug-in's tasks and drops its listeners. */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable e) {
            LOG.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
        }
        // Unlike Bukkit, no PluginDisableEvent is fired, and only the plug-in's tasks and
        // listeners are cleared.
        server.getScheduler().cancelTasks(plugin);
        unregister(plugin);
    }

    /** Registers the listener's methods marked @EventHandler that take one event. */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // A disabled plug-in may register listeners here, whereas Bukkit throws
        // IllegalPluginAccessException.
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Handler(listener, plugin, method, handler));
            }
        }
        handlers.sort(Comparator.comparing(h -> h.handler.priority()));
    }

    /** Drops the handlers of a listener, or of every listener of a plug-in. */
    public void unregister(Object listenerOrPlugin) {
        handlers.removeIf(h -> h.listener == listenerOrPlugin || h.plugin == listenerOrPlugin);
    }

    /** Delivers the event to its handlers, by priority, skipping cancelled ones where they ask. */
    @Override
    public void callEvent(Event event) {
        // Events are delivered from any thread. Bukkit throws when an async event is called from
        // the main thread or a sync event from another thread.
        for (Handler h : handlers) {
            if (h.method.getParameterTypes()[0].isInstance(event) && h.plugin.isEnabled()
                    && !(h.handler.ignoreCancelled() && event.isCancelled())) {
                try {
                    h.method.invoke(h.listener, event);
                } catch (InvocationTargetException e) {
                    LOG.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to "
                            + h.plugin.getName(), e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    @Override
    public Set<Permissible> getPermissionSubscriptions(String node) {
        Set<Permissible> holders = new LinkedHashSet<>();
        for (Player player : server.getOnlinePlayers()) {
            if (player.hasPermission(node)) {
                holders.add(player);
            }
        }
        return holders;
    }

    /** The default a loaded plug-in declares for the node; op when none does. */
    String permissionDefault(String node) {
        return permissionDefaults.getOrDefault(node, "op");
    }

    private record Handler(Listener listener, Plugin plugin, Method method, EventHandler handler) {
    }
}
