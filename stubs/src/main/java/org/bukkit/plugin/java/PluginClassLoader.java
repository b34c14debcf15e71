/* Stand-in for Bukkit's plug-in class loader: one per plug-in jar, over the server's loader; it creates the main class. */
package org.bukkit.plugin.java;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import org.bukkit.Server;
import org.bukkit.plugin.InvalidPluginException;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Loads and creates the main class in the constructor. With the standin.spigot property set, it
 * refuses every io.papermc. class, acting as a server without Paper's API.
 */
public final class PluginClassLoader extends URLClassLoader {
    /** As Spigot: Paper's API is not there (system property standin.spigot=true). */
    private final boolean spigot = Boolean.getBoolean("standin.spigot");

    final Server server;
    final PluginDescriptionFile description;
    final File file;
    private final JavaPlugin plugin;

    public PluginClassLoader(Server server, PluginDescriptionFile description, File file, ClassLoader parent)
            throws InvalidPluginException, MalformedURLException, ReflectiveOperationException {
        super(new URL[] {file.toURI().toURL()}, parent);
        this.server = server;
        this.description = description;
        this.file = file;
        Class<?> main;
        try {
            main = Class.forName(description.getMain(), true, this);
        } catch (ClassNotFoundException e) {
            throw new InvalidPluginException("Cannot find main class '" + description.getMain() + "'", e);
        }
        if (!JavaPlugin.class.isAssignableFrom(main)) {
            throw new InvalidPluginException("main class '" + description.getMain() + "' does not extend JavaPlugin", null);
        }
        plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
    }

    public JavaPlugin plugin() {
        return plugin;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (spigot && name.startsWith("io.papermc.")) {
            throw new ClassNotFoundException(name);
        }
        return super.loadClass(name, resolve);
    }
}
