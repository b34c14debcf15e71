/*
 * Carries moderation and chat events between servers over one Redis Pub/Sub channel. The
 * constructor builds a Jedis connection pool and starts a background thread that blocks in
 * subscribe, re-entering it after any failure while running stays true. Each publish method
 * encodes its event as "VERB|serverId|payload" on a borrowed connection, and a failed send is
 * logged and dropped. Handler splits inbound text at its first two bars and calls the matching
 * SyncListener method on the subscriber thread. close clears running before unsubscribing so the
 * loop exits rather than retries.
 */
package dev.arbiter.sync;

import java.util.UUID;
import java.util.logging.Logger;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisPubSub;

/**
 * Redis Pub/Sub transport. Each published message is prefixed with this
 * node's server-id; the subscriber ignores messages it originated. A lost
 * subscription is retried on a 2 s loop.
 */
public final class RedisSyncBus implements SyncBus {

    private static final String CHANNEL = "arbiter:sync";

    private final JedisPool pool;
    private final String serverId;
    private final SyncListener listener;
    private final Logger logger;
    private final JedisPubSub pubSub;
    private volatile boolean running = true;

    public RedisSyncBus(String host, int port, String password, String serverId,
                        SyncListener listener, Logger logger) {
        this.serverId = serverId;
        this.listener = listener;
        this.logger = logger;

        JedisPoolConfig cfg = new JedisPoolConfig();
        // A null or blank password gives an unauthenticated pool; otherwise the pool uses a 2000
        // ms timeout plus the password.
        this.pool = password == null || password.isBlank()
                ? new JedisPool(cfg, host, port)
                : new JedisPool(cfg, host, port, 2000, password);

        this.pubSub = new Handler();
        Thread subscriber = new Thread(this::subscribeLoop, "arbiter-redis-sync");
        // As a daemon, the subscriber thread does not keep the JVM alive at shutdown.
        subscriber.setDaemon(true);
        subscriber.start();
        logger.fine("Redis sync connected (" + host + ":" + port + ", server-id=" + serverId + ")");
    }

    private void subscribeLoop() {
        while (running) {
            // subscribe blocks until unsubscribed or the connection fails, and try-with-resources
            // returns the connection to the pool on each pass.
            try (Jedis jedis = pool.getResource()) {
                jedis.subscribe(pubSub, CHANNEL);
            } catch (Exception e) {
                // After close, the exception from the closed pool is expected, so the loop exits
                // without a warning or a delay.
                if (running) {
                    logger.warning("Redis subscribe dropped: " + e.getMessage() + " — retrying");
                    sleep();
                }
            }
        }
    }

    @Override
    public void publishMute(UUID uuid, long durationSeconds) {
        // For example, "MUTE|lobby|<uuid>|300" for a 300-second mute sent from server-id lobby.
        publish("MUTE|" + serverId + "|" + uuid + "|" + durationSeconds);
    }

    @Override
    public void publishUnmute(UUID uuid) {
        publish("UNMUTE|" + serverId + "|" + uuid);
    }

    @Override
    public void publishBan(UUID uuid) {
        publish("BAN|" + serverId + "|" + uuid);
    }

    @Override
    public void publishChat(String json) {
        // The JSON may contain bars itself; Handler treats everything after the second bar as the
        // payload, so it arrives intact.
        publish("CHAT|" + serverId + "|" + json);
    }

    private void publish(String message) {
        try (Jedis jedis = pool.getResource()) {
            jedis.publish(CHANNEL, message);
        } catch (Exception e) {
            logger.warning("Redis publish failed: " + e.getMessage());
        }
    }

    @Override
    public void close() {
        // Clearing the flag first keeps the exception raised by unsubscribing from triggering
        // another subscribe attempt.
        running = false;
        try { pubSub.unsubscribe(); } catch (Exception ignored) { }
        pool.close();
    }

    private static void sleep() {
        try { Thread.sleep(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /** Parses and routes inbound messages, skipping this node's own. */
    private final class Handler extends JedisPubSub {
        @Override
        public void onMessage(String channel, String message) {
            // Text with fewer than two bars has no verb and origin, so it is dropped silently.
            int p1 = message.indexOf('|');
            int p2 = p1 < 0 ? -1 : message.indexOf('|', p1 + 1);
            if (p2 < 0) {
                return;
            }
            String verb = message.substring(0, p1);
            String origin = message.substring(p1 + 1, p2);
            String payload = message.substring(p2 + 1);
            if (origin.equals(serverId)) {
                return; // our own broadcast
            }
            try {
                switch (verb) {
                    case "MUTE" -> {
                        // A MUTE payload is "uuid|seconds"; a bare UUID gives a duration of 0.
                        int c = payload.indexOf('|');
                        UUID id = UUID.fromString(c < 0 ? payload : payload.substring(0, c));
                        long secs = c < 0 ? 0 : Long.parseLong(payload.substring(c + 1));
                        listener.onRemoteMute(id, secs);
                    }
                    case "UNMUTE" -> listener.onRemoteUnmute(UUID.fromString(payload));
                    case "BAN" -> listener.onRemoteBan(UUID.fromString(payload));
                    case "CHAT" -> listener.onRemoteChat(payload);
                }
            } catch (RuntimeException e) {
                logger.warning("Bad sync message: " + e.getMessage());
            }
        }
    }
}
