/*
 * Picks the point store from the config's storage section. A missing section or type key means
 * SQLite. A type of "mysql" in any case builds a MySQL JDBC URL from storage.mysql, using
 * localhost, port 3306 and database "arbiter" when those keys are absent, with user "root" and an
 * empty password by default. Any other type uses an arbiter.db file in the plugin's data folder.
 * Either way, the driver class is loaded first, so a missing driver fails here as an SQLException
 * before a store is built.
 */
package dev.arbiter.store;

import java.io.File;
import java.sql.SQLException;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Builds the {@link ViolationStore} the config asks for: MySQL when
 * {@code storage.type} is mysql, SQLite otherwise.
 */
public final class StoreFactory {

    private StoreFactory() {}

    public static ViolationStore create(FileConfiguration cfg, File dataFolder, Logger logger) throws SQLException {
        ConfigurationSection storage = cfg.getConfigurationSection("storage");
        String type = storage == null ? "sqlite" : storage.getString("type", "sqlite");

        if ("mysql".equalsIgnoreCase(type)) {
            ConfigurationSection my = storage.getConfigurationSection("mysql");
            // Asking for MySQL without its section is an error, not a quiet fallback to SQLite.
            if (my == null) throw new SQLException("storage.type is mysql but storage.mysql section is missing");

            String url = String.format("jdbc:mysql://%s:%d/%s?useSSL=false&allowPublicKeyRetrieval=true",
                my.getString("host", "localhost"), my.getInt("port", 3306), my.getString("database", "arbiter"));
            tryLoadDriver("com.mysql.cj.jdbc.Driver", logger,
                "MySQL driver not on the classpath — add mysql-connector-j to the server, or use sqlite");
            logger.fine("Storage: MySQL (" + my.getString("host", "localhost") + ")");
            return new JdbcViolationStore(url, my.getString("user", "root"), my.getString("password", ""), logger);
        }

        // The SQLite driver is bundled with the plugin.
        tryLoadDriver("org.sqlite.JDBC", logger, "bundled SQLite driver failed to load");
        File dbFile = new File(dataFolder, "arbiter.db");
        logger.fine("Storage: SQLite (" + dbFile.getName() + ")");
        // The SQLite URL points at the file's absolute path and passes no user or password.
        return new JdbcViolationStore("jdbc:sqlite:" + dbFile.getAbsolutePath(), null, null, logger);
    }

    /**
     * A ClassNotFoundException is wrapped with the caller's message, and the original is kept as
     * the cause.
     */
    private static void tryLoadDriver(String className, Logger logger, String failMessage) throws SQLException {
        try {
            Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new SQLException(failMessage, e);
        }
    }
}
