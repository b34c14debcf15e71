package dev.arbiter.panel;

import dev.arbiter.config.Messages;
import dev.arbiter.notify.DiscordNotifier;
import dev.arbiter.punishment.NetworkPunishments;
import dev.arbiter.store.ViolationStore;
import dev.arbiter.web.LiveFeed;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * The narrow view the panel services have onto the rest of the plugin: config, store,
 * notification channels and a handful of cross-cutting actions.
 */
public interface PanelHost {

    // ── config + file plumbing ───────────────────────────────────────────────

    FileConfiguration config();

    /** Load a YAML file from the data folder. */
    FileConfiguration loadFile(String name);

    /**
     * Base directory for the editable YAML files and the chat-model folder. Panel file names are
     * resolved against it.
     */
    File dataFolder();

    /** Overwrite {@code file} with the shipped default. */
    void restoreDefault(String file);

    /** Write the main config back to disk. */
    void saveConfig();

    // ── lifecycle ────────────────────────────────────────────────────────────

    /** Reload the configuration. */
    void reload();

    /** Close and rebuild the config-derived services. */
    void closeAndRebuild();

    // ── threading ────────────────────────────────────────────────────────────

    /** Run {@code task} on the main server thread (within {@code callTimeoutSeconds}). */
    <T> T callSync(Callable<T> task, long callTimeoutSeconds) throws Exception;

    /** Run {@code task} on the async pool. */
    void runAsync(Runnable task);

    // ── server + persistence ────────────────────────────────────────────────

    Server server();

    /**
     * Used from the main thread and from async tasks alike, for example during the chat model
     * load.
     */
    Logger logger();

    /**
     * Called both inside callSync tasks and directly on the caller's thread, as in deletedItem and
     * cancelItemReturn.
     */
    ViolationStore store();

    /**
     * mute and ban return false when the player has no usable address.
     * accountsOn(punishableNetwork(uuid)) includes the player themself.
     */
    NetworkPunishments punishments();

    // ── notification channels ───────────────────────────────────────────────

    /** Discord notifications. */
    DiscordNotifier discord();

    /** The message store. */
    Messages messages();

    /** Send a message to in-game staff. */
    void notifyStaff(String message);

    /** The live-activity feed. */
    LiveFeed feed();
}
