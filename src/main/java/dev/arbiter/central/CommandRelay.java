/*
 * Polls the platform on a daemon thread for panel requests. Each request is passed to the current
 * WebServer's relay with its method, path, body and token. Every answer goes back through
 * CentralClient under the request's id. A failed poll yields an empty array, so that tick does
 * nothing.
 */
package dev.arbiter.central;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.arbiter.web.WebServer;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * Runs panel requests queued at the hosted platform for this server through the local web
 * panel, sign-in checks included, and hands each answer back. Polls on a thread of its own.
 */
public final class CommandRelay {

    private final Supplier<WebServer> panel;
    private final CentralClient client;
    private final Logger logger;
    /**
     * A daemon thread, so polling never keeps the JVM alive.
     */
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "Arbiter platform relay");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * The panel is read through a supplier, not held directly, so a panel started, stopped or
     * replaced later is seen on the next request.
     */
    public CommandRelay(Supplier<WebServer> panel, CentralClient client, int pollSeconds, Logger logger) {
        this.panel = panel;
        this.client = client;
        this.logger = logger;
        // With a fixed delay, the next poll starts pollSeconds after the previous one ends. A slow
        // batch of relayed requests therefore never overlaps the next poll.
        timer.scheduleWithFixedDelay(this::poll, pollSeconds, pollSeconds, TimeUnit.SECONDS);
    }

    public void shutdown() {
        timer.shutdownNow();
    }

    private void poll() {
        for (JsonElement queued : client.pollRequests()) {
            JsonObject request = queued.getAsJsonObject();
            String method = request.get("method").getAsString();
            String path = request.get("path").getAsString();
            // Read once per request. A null panel is answered with 503 and is not skipped, so the
            // platform still gets a reply.
            WebServer web = panel.get();
            WebServer.Response answer = web == null
                    ? new WebServer.Response(503, "text/plain; charset=utf-8",
                            "The web panel is not running.".getBytes(StandardCharsets.UTF_8))
                    : web.relay(method, path, request.get("body").getAsString(),
                            request.get("token").getAsString());
            logger.fine("Platform request " + method + " " + path + " answered " + answer.status());
            // The call's return value is not checked. The client notes that requests are handed
            // out once, so a lost answer is not fetched again.
            client.answer(request.get("id").getAsLong(), answer.status(), answer.contentType(), answer.body());
        }
    }
}
