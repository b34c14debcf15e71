/*
 * Picks the SyncBus from the "network" config section. A Redis bus is returned only when enabled
 * is true, messaging equals "redis" ignoring case, Jedis can be loaded, and the Redis bus
 * constructor succeeds. Every other path logs where useful and returns a NoopSyncBus instead of
 * throwing.
 */
package dev.arbiter.sync;

import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/** Builds the configured {@link SyncBus} — Redis when enabled, a no-op otherwise. */
public final class SyncBuses {

    private SyncBuses() { }

    public static SyncBus create(FileConfiguration cfg, SyncListener listener, Logger logger) {
        ConfigurationSection network = cfg.getConfigurationSection("network");
        if (network == null || !network.getBoolean("enabled", false)) {
            return new NoopSyncBus();
        }
        String messaging = network.getString("messaging", "none");
        if (!"redis".equalsIgnoreCase(messaging)) {
            return new NoopSyncBus();
        }
        // Jedis is optional; check that it is on the classpath before using it.
        try {
            // Catching Throwable covers both ClassNotFoundException and linkage errors from a
            // missing or broken Jedis jar.
            Class.forName("redis.clients.jedis.JedisPool");
        } catch (Throwable t) {
            logger.warning("Network.messaging=redis but the Jedis library is not on the classpath "
                    + "— add jedis to the server. Real-time sync disabled.");
            return new NoopSyncBus();
        }
        ConfigurationSection redis = network.getConfigurationSection("redis");
        // A missing redis section falls back to localhost:6379 with an empty password, which
        // RedisSyncBus treats as no authentication.
        String host = redis == null ? "localhost" : redis.getString("host", "localhost");
        int port = redis == null ? 6379 : redis.getInt("port", 6379);
        String password = redis == null ? "" : redis.getString("password", "");
        // Nodes configured with the same server-id skip each other's messages as their own.
        String serverId = network.getString("server-id", "default");
        try {
            return new RedisSyncBus(host, port, password, serverId, listener, logger);
        } catch (Throwable t) {
            logger.warning("Redis sync init failed: " + t.getMessage() + " — real-time sync disabled");
            return new NoopSyncBus();
        }
    }
}
