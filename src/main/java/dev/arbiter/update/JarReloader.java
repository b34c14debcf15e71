package dev.arbiter.update;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.Server;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Swaps the Arbiter jar on disk in for the running one without a restart, checks that it runs,
 * and puts the previous jar back when it does not.
 */
public final class JarReloader {

    public enum Result { UNSUPPORTED, ALREADY_CURRENT, RELOADED, ROLLED_BACK, FAILED }

    /** What a reload did. */
    public record Outcome(Result result, String detail) {
        /** Nothing was stopped or touched. */
        public boolean harmless() {
            return result == Result.UNSUPPORTED || result == Result.ALREADY_CURRENT;
        }
    }

    /** What the command still runs on the old code once the reload returns. */
    private static final List<String> KEEP_LOADED = List.of("dev.arbiter.util.Messenger",
            "dev.arbiter.config.MessagePrefix", "dev.arbiter.command.ArbiterCommand$1");

    private JarReloader() {
    }

    /** The version of a different jar now on disk, or null while the running one is still there. */
    public static String pendingVersion(JavaPlugin plugin) {
        if (!changed()) {
            return null;
        }
        String version = version(JarInfo.jar());
        return version == null ? "unreadable" : version;
    }

    public static Outcome reload(JavaPlugin plugin, Logger logger) {
        if (!changed()) {
            return new Outcome(Result.ALREADY_CURRENT, "The jar on disk is the one running.");
        }
        File jar = JarInfo.jar();
        String next = version(jar);
        if (next == null) {
            return new Outcome(Result.UNSUPPORTED, "The jar on disk is not a plugin that can be loaded.");
        }
        Server server = plugin.getServer();
        List<Collection<?>> holders = holders(server.getPluginManager(), plugin);
        if (holders.isEmpty()) {
            return new Outcome(Result.UNSUPPORTED, "This server cannot swap a plugin's jar while it runs."
                    + " Restart it to load " + next + ".");
        }
        for (String name : KEEP_LOADED) {
            try {
                Class.forName(name, true, plugin.getClass().getClassLoader());
            } catch (ClassNotFoundException | LinkageError absent) {
                // Not in this build; nothing to keep.
            }
        }
        logger.info("Swapping in " + next + "…");
        server.getPluginManager().disablePlugin(plugin);
        unregister(holders, plugin);
        String failure = start(server, jar);
        if (failure == null) {
            return new Outcome(Result.RELOADED, "Now running " + next + ".");
        }
        logger.warning(next + " did not start (" + failure + "). Putting the previous jar back.");
        String again;
        try {
            Files.write(jar.toPath(), JarInfo.loaded());
            again = start(server, jar);
        } catch (IOException e) {
            again = e.getMessage();
        }
        if (again == null) {
            return new Outcome(Result.ROLLED_BACK, next + " did not start (" + failure
                    + "), so the previous jar was put back and started again.");
        }
        return new Outcome(Result.FAILED, next + " did not start (" + failure
                + "), and the previous jar did not either (" + again + "). Restart the server.");
    }

    /** Whether the jar on disk differs from the one loaded. */
    private static boolean changed() {
        try {
            return !Arrays.equals(Files.readAllBytes(JarInfo.jar().toPath()), JarInfo.loaded());
        } catch (IOException e) {
            return false;
        }
    }

    /** The version in the jar's plugin.yml, or null when it is no plugin jar. */
    private static String version(File jar) {
        try (ZipFile zip = new ZipFile(jar)) {
            ZipEntry entry = zip.getEntry("plugin.yml");
            return entry == null ? null : new PluginDescriptionFile(zip.getInputStream(entry)).getVersion();
        } catch (IOException | InvalidDescriptionException e) {
            return null;
        }
    }

    /** Loads, enables and checks the jar: null once it runs, else why not. */
    private static String start(Server server, File jar) {
        PluginManager manager = server.getPluginManager();
        Plugin fresh = null;
        String failure = "it did not stay enabled; the console says why";
        try {
            fresh = manager.loadPlugin(jar);
            ((JavaPlugin) fresh).onLoad();
            manager.enablePlugin(fresh);
        } catch (Exception | LinkageError e) {
            failure = e.getMessage();
        }
        if (fresh != null && fresh.isEnabled()) {
            return null;
        }
        if (fresh != null) {
            manager.disablePlugin(fresh);
            unregister(holders(manager, fresh), fresh);
        }
        return failure;
    }

    /**
     * The plugin manager's own lists and maps that hold this plugin. The server API has no way
     * to unload one, so a server whose manager keeps none where they can be reached cannot swap.
     */
    private static List<Collection<?>> holders(PluginManager manager, Plugin plugin) {
        List<Collection<?>> holders = new ArrayList<>();
        for (Field field : manager.getClass().getDeclaredFields()) {
            try {
                field.setAccessible(true);
                Object value = field.get(manager);
                Collection<?> held = value instanceof Map<?, ?> map ? map.values()
                        : value instanceof Collection<?> list ? list : null;
                if (held != null && held.contains(plugin)) {
                    holders.add(held);
                }
            } catch (ReflectiveOperationException | RuntimeException unreadable) {
                // Not a list this can use.
            }
        }
        return holders;
    }

    private static void unregister(List<Collection<?>> holders, Plugin plugin) {
        holders.forEach(held -> held.removeIf(p -> p == plugin));
    }
}
