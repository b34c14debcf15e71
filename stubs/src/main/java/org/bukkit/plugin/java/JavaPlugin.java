/* Stand-in for Bukkit's JavaPlugin: a plug-in's main class, with its data folder, config and jar resources. */
package org.bukkit.plugin.java;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * Takes its server, description and jar from the PluginClassLoader that loaded the subclass.
 * Unlike Bukkit, which streams resources through the class loader, getResource reopens the jar and
 * reads the whole entry into memory on each call.
 */
public abstract class JavaPlugin implements Plugin {
    private final Server server;
    private final PluginDescriptionFile description;
    private final File file;
    private final File dataFolder;
    private final Logger logger;
    private volatile boolean enabled;
    private FileConfiguration config;

    /** Takes its context from the class loader that loaded the plug-in. */
    protected JavaPlugin() {
        PluginClassLoader loader = (PluginClassLoader) getClass().getClassLoader();
        server = loader.server;
        description = loader.description;
        file = loader.file;
        dataFolder = new File(file.getParentFile(), description.getName());
        // This is a plain named Logger, not Bukkit's PluginLogger, so records get no plug-in name
        // prefix.
        logger = Logger.getLogger(description.getName());
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** Enables (onEnable) or disables (onDisable) the plug-in; the plug-in manager calls this. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public final Server getServer() {
        return server;
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    protected final File getFile() {
        return file;
    }

    public PluginCommand getCommand(String name) {
        // Unlike Bukkit, the name is not lowercased and there is no second lookup under the
        // plug-in's name and a colon, so only the name exactly as registered is found.
        PluginCommand command = server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    /** config.yml from the data folder, read once, with the jar's config.yml as its defaults. */
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        YamlConfiguration fresh = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            YamlConfiguration jar = new YamlConfiguration();
            try {
                jar.loadFromString(new String(defaults.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException | InvalidConfigurationException e) {
                logger.log(Level.SEVERE, "Cannot read the jar's config.yml", e);
            }
            fresh.setDefaults(jar);
        }
        config = fresh;
    }

    public void saveConfig() {
        File out = new File(dataFolder, "config.yml");
        try {
            getConfig().save(out);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + out, e);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    /** Copies a jar entry into the data folder; a missing entry is an IllegalArgumentException. */
    public void saveResource(String path, boolean replace) {
        InputStream in = getResource(path);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found in " + file);
        }
        File out = new File(dataFolder, path);
        if (out.exists() && !replace) {
            logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName()
                    + " already exists.");
            return;
        }
        try {
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }

    /** The jar entry's bytes, or null when the jar has no such entry. */
    public InputStream getResource(String path) {
        try (JarFile jar = new JarFile(file)) {
            ZipEntry entry = jar.getEntry(path);
            return entry == null ? null : new ByteArrayInputStream(jar.getInputStream(entry).readAllBytes());
        } catch (IOException e) {
            return null;
        }
    }
}
