package dev.arbiter.util;

import org.bukkit.configuration.file.FileConfiguration;

/** The name this server files its records under, from {@code network.server-id}. */
public final class ServerName {
    /** The name every unnamed server shares. */
    private static final String UNNAMED = "default";

    private ServerName() {}

    /** The trimmed {@code network.server-id}, or "default" when it is blank. */
    public static String of(FileConfiguration cfg) {
        String id = cfg.getString("network.server-id", "").trim();
        return id.isEmpty() ? UNNAMED : id;
    }

    /** Whether the operator gave this server a name of its own. */
    public static boolean chosen(FileConfiguration cfg) {
        return !of(cfg).equals(UNNAMED);
    }
}
