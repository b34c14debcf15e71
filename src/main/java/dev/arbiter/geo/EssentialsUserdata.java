package dev.arbiter.geo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reads the per-player userdata files Essentials keeps on disk, so a server
 * adding a country map does not start it empty.
 *
 * <p>Essentials writes one YAML file per player under
 * {@code plugins/Essentials/userdata/<uuid>.yml}. A marker file records when the
 * last import ran, so later imports only read the files changed since.
 */
public final class EssentialsUserdata {

    /** Folder names Essentials may be installed under. */
    private static final String[] PLUGIN_DIRECTORIES = {"Essentials", "EssentialsX"};
    private static final String MARKER = "essentials-import.marker";

    private EssentialsUserdata() {
    }

    /**
     * The userdata directory, wherever the name differs, or {@code null} when
     * Essentials is not installed.
     */
    private static File directory(File pluginsDirectory) {
        // Checked in array order; the first existing userdata folder wins.
        for (String name : PLUGIN_DIRECTORIES) {
            File userdata = new File(new File(pluginsDirectory, name), "userdata");
            if (userdata.isDirectory()) {
                return userdata;
            }
        }
        return null;
    }

    /**
     * Every player Essentials knows with a usable address. Swallows what it
     * cannot read rather than failing the caller.
     *
     * @param marker only files touched at or after this file's timestamp are read;
     *               all files when it is absent
     */
    public static List<EssentialsImport.UserRecord> read(File pluginsDirectory, File marker,
            Logger logger) {
        File dir = directory(pluginsDirectory);
        if (dir == null) {
            return List.of();
        }
        // listFiles returns null when the directory cannot be read, which is handled below.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".yml"));
        if (files == null) {
            logger.fine("Could not list " + dir);
            return List.of();
        }
        // With no marker, since is 0 and every file passes the test below.
        long since = marker != null && marker.isFile() ? marker.lastModified() : 0L;

        List<EssentialsImport.UserRecord> records = new ArrayList<>();
        for (File file : files) {
            // Skip files unchanged since the last import.
            if (file.lastModified() < since) {
                continue;
            }
            EssentialsImport.UserRecord record = parse(file);
            if (record != null) {
                records.add(record);
            }
        }
        return records;
    }

    /** The marker a successful import leaves behind, in the plugin's folder. */
    public static File marker(File dataFolder) {
        return new File(dataFolder, MARKER);
    }

    /** Marks an import as done, creating the file if it has to. Best effort. */
    public static void touch(File marker, Logger logger) {
        try {
            // When the path exists but is not a regular file, createNewFile returns false and the
            // marker is left undated.
            if (!marker.isFile() && !marker.createNewFile()) {
                return;
            }
            if (!marker.setLastModified(System.currentTimeMillis())) {
                // Not fatal, but the next import re-reads everything.
                logger.fine("Could not date " + marker + "; the next import will re-read every file.");
            }
        } catch (Exception e) {
            logger.fine("Could not write " + marker + ": " + e.getMessage());
        }
    }

    private static EssentialsImport.UserRecord parse(File file) {
        // Names that are not UUIDs are dropped before any YAML is parsed.
        UUID uuid = uuidOf(file.getName());
        if (uuid == null) {
            return null;
        }
        try {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
            if (yaml.getBoolean("npc", false)) {
                return null; // an NPC, not a player
            }
            // Both key spellings are tried, camelCase first; the first non-blank value wins.
            String ip = first(yaml, "ipAddress", "ip-address");
            if (ip == null || ip.isBlank()) {
                return null;
            }
            String name = first(yaml, "lastAccountName", "last-account-name");
            // The later of login and logout, or 0 when neither is recorded.
            long lastSeen = Math.max(yaml.getLong("timestamps.login", 0L),
                    yaml.getLong("timestamps.logout", 0L));
            return new EssentialsImport.UserRecord(uuid, name, ip, lastSeen);
        } catch (Exception e) {
            return null;
        }
    }

    /** The first non-blank value among the given keys. */
    private static String first(YamlConfiguration yaml, String... keys) {
        for (String key : keys) {
            String value = yaml.getString(key);
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        return null;
    }

    /** The UUID a userdata file is named after, or {@code null} for any other file name. */
    private static UUID uuidOf(String fileName) {
        try {
            // The filter in read guarantees the suffix; names too short or not a UUID throw and
            // yield null.
            return UUID.fromString(fileName.substring(0, fileName.length() - ".yml".length()));
        } catch (Exception e) {
            return null;
        }
    }
}
