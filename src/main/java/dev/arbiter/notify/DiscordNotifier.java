/*
 * Turns one punishment into a single Discord embed and posts it to the configured webhook.
 * `configure` swaps the URL, the enabled rungs and the server name through volatile fields, so a
 * reload from another thread takes effect on the next call. The shorter `punished` overload passes
 * a null replay link, which leaves out the Replay field. Failures are only logged.
 */
package dev.arbiter.notify;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.arbiter.util.Durations;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Posts punishments to a Discord webhook, one embed each, for the rungs switched on. The post is
 * sent asynchronously, so callers on the server thread never wait on Discord.
 */
public final class DiscordNotifier {
    private final Logger logger;
    /**
     * One shared client for every post; it allows 8 seconds to connect, and each request sets its
     * own 10-second overall timeout.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();

    /**
     * An empty URL turns posting off, because `punished` returns early when it is empty.
     */
    private volatile String webhookUrl = "";
    /**
     * The action is lowercased before lookup, so only lowercase rung names here ever match.
     */
    private volatile Set<String> rungs = Set.of();
    private volatile String serverName = "";

    public DiscordNotifier(Logger logger) {
        this.logger = logger;
    }

    public void configure(String webhookUrl, Set<String> rungs, String serverName) {
        this.webhookUrl = webhookUrl.trim();
        this.rungs = Set.copyOf(rungs);
        this.serverName = serverName;
    }

    public void punished(String action, String playerName, UUID uuid, String reason,
                         long durationSeconds, String source) {
        punished(action, playerName, uuid, reason, durationSeconds, source, null);
    }

    public void punished(String action, String playerName, UUID uuid, String reason,
                         long durationSeconds, String source, String replayUrl) {
        String rung = action.toLowerCase(Locale.ROOT);
        // Reads the volatile URL once, so the empty check and the request use the same value even
        // if `configure` runs in between.
        String url = webhookUrl;
        if (url.isEmpty() || !rungs.contains(rung)) {
            return;
        }
        JsonArray fields = new JsonArray();
        field(fields, "Player", playerName + "\n" + uuid);
        field(fields, "Action", action.toUpperCase(Locale.ROOT));
        // A mute or ban with 0 seconds still gets the field, which `formatWords` renders as
        // "permanent". A kick with 0 seconds gets no Duration field.
        if (durationSeconds > 0 || rung.equals("mute") || rung.equals("ban")) {
            field(fields, "Duration", Durations.formatWords(durationSeconds));
        }
        field(fields, "Reason", reason);
        field(fields, "Source", source);
        field(fields, "Server", serverName);
        if (replayUrl != null) {
            field(fields, "Replay", replayUrl);
        }
        JsonObject embed = new JsonObject();
        embed.addProperty("title", "Arbiter: " + playerName + " - " + rung);
        embed.add("fields", fields);
        JsonArray embeds = new JsonArray();
        embeds.add(embed);
        JsonObject body = new JsonObject();
        body.add("embeds", embeds);

        HttpRequest req;
        try {
            // A malformed URL or unsupported scheme raises IllegalArgumentException here; it is
            // logged and the post is dropped.
            req = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(10))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build();
        } catch (IllegalArgumentException badUrl) {
            logger.warning("discord.webhook-url is not a usable URL: " + badUrl.getMessage());
            return;
        }
        // Returns at once and discards the response body; the callback then runs on the client's
        // own threads.
        http.sendAsync(req, HttpResponse.BodyHandlers.discarding()).whenComplete((resp, error) -> {
            if (error != null) {
                logger.warning("Discord webhook failed: " + error.getMessage());
            } else if (resp.statusCode() >= 300) {
                logger.warning("Discord webhook answered HTTP " + resp.statusCode()
                        + (resp.statusCode() == 429 ? " (rate limited)" : ""));
            }
        });
    }

    private static void field(JsonArray fields, String name, String value) {
        JsonObject f = new JsonObject();
        f.addProperty("name", name);
        // A null or blank value, such as a missing reason, is shown as "-".
        f.addProperty("value", value == null || value.isBlank() ? "-" : value);
        f.addProperty("inline", true);
        fields.add(f);
    }
}
