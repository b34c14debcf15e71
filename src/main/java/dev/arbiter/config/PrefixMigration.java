package dev.arbiter.config;

import java.io.File;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * One-time migration that puts the shared SERVER prefix on the listed
 * messages in messages.yml. A marker file keeps it from running again.
 */
public final class PrefixMigration {
    private static final String MARKER = ".prefixed";
    private static final List<String> KEYS = List.of("notice.flagged", "punishment.warn", "punishment.mute",
            "mute.blocked", "staff.flagged", "staff.alts");

    private PrefixMigration() {}

    /**
     * Only the listed keys are changed.
     */
    public static void run(File dataFolder, Logger log) {
        File marker = new File(dataFolder, MARKER);
        File file = new File(dataFolder, "messages.yml");
        // An existing marker, or an absent messages.yml, ends the run. With no messages.yml no
        // marker is written, so the migration runs again once the file exists.
        if (marker.exists() || !file.isFile()) {
            return;
        }
        FileConfiguration messages = YamlConfiguration.loadConfiguration(file);
        int changed = 0;
        for (String key : KEYS) {
            String value = messages.getString(key);
            // An unset key reads as null. apply returns null unchanged, so the key is never added.
            String next = MessagePrefix.apply(value, "&e&lSERVER &8» ");
            // Counted by difference: an already labelled value comes back
            // unchanged and is not counted.
            if (next != null && !next.equals(value)) {
                messages.set(key, next);
                changed++;
            }
        }
        try {
            // Nothing is written when no key changed, so the file keeps its comments and layout.
            // The marker is still created.
            if (changed > 0) {
                messages.save(file);
                log.info("Put the shared SERVER prefix on " + changed
                        + " message" + (changed == 1 ? "" : "s") + " in messages.yml.");
            }
            // Reached only if saving did not fail, so a failed save is retried
            // on the next start.
            if (!marker.createNewFile()) {
                log.fine("Message prefix marker already present.");
            }
        } catch (Exception failure) {
            log.warning("Could not apply the message prefix ("
                    + failure.getMessage() + "). Messages keep their current wording.");
        }
    }
}
