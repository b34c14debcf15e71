package dev.arbiter.central;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Base64;
import java.util.logging.Logger;

/**
 * Talks to the hosted platform for this server: PostgREST calls
 * {@code POST {url}/rest/v1/rpc/<fn>}, each carrying this instance's id as {@code p_server_id}.
 * Calls block, so callers run them off the main thread; none throws, a failure comes back as
 * null, false or nothing.
 */
public final class CentralClient {

    private final String url;
    private final String key;
    private final ServerIdentity identity;
    private final Logger logger;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();

    public CentralClient(String baseUrl, String publishableKey, ServerIdentity identity, Logger logger) {
        this.url = baseUrl.replaceAll("/+$", "");
        this.key = publishableKey;
        this.identity = identity;
        this.logger = logger;
    }

    /** A one-time code that links this player's account to this server, or null. */
    public String mintCode(String playerUuid, String playerName) {
        JsonObject args = new JsonObject();
        args.addProperty("p_player_uuid", playerUuid);
        args.addProperty("p_player_name", playerName);
        JsonElement code = rpc("arbiter_mint_link_code", args);
        return code == null || !code.isJsonPrimitive() ? null : code.getAsString();
    }

    /** Makes the account linked to this player the panel's owner; false when none is linked. */
    public boolean claimOwner(String playerUuid) {
        JsonObject args = new JsonObject();
        args.addProperty("p_player_uuid", playerUuid);
        JsonElement ok = rpc("arbiter_claim_owner", args);
        return ok != null && ok.isJsonPrimitive() && ok.getAsBoolean();
    }

    /** Sends one report of live stats and chat; false when it did not arrive. */
    boolean report(JsonObject report) {
        return rpc("arbiter_report", report) != null;
    }

    /** Requests queued at the platform for this server ({@code id, method, path, body, token}), each handed out once. */
    JsonArray pollRequests() {
        JsonElement queued = rpc("arbiter_poll_requests", new JsonObject());
        return queued != null && queued.isJsonArray() ? queued.getAsJsonArray() : new JsonArray();
    }

    /** Hands a request's answer back; the body travels as Base64. */
    void answer(long id, int status, String contentType, byte[] body) {
        JsonObject args = new JsonObject();
        args.addProperty("p_id", id);
        args.addProperty("p_status", status);
        args.addProperty("p_content_type", contentType);
        args.addProperty("p_body", Base64.getEncoder().encodeToString(body));
        rpc("arbiter_answer_request", args);
    }

    /** The call's JSON result (JSON null for an empty body), or null on any failure. */
    private JsonElement rpc(String fn, JsonObject args) {
        args.addProperty("p_server_id", identity.instanceId());
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(url + "/rest/v1/rpc/" + fn))
                    .timeout(Duration.ofSeconds(8))
                    .header("apikey", key)
                    .header("Authorization", "Bearer " + key)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(args.toString()))
                    .build();
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            if (resp.statusCode() >= 300) {
                logger.fine("Platform call " + fn + " answered " + resp.statusCode());
                return null;
            }
            return resp.body().isBlank() ? JsonNull.INSTANCE : JsonParser.parseString(resp.body());
        } catch (Exception e) {
            // Fine level: with no platform configured this fails on every poll.
            logger.fine("Platform call " + fn + " failed: " + e.getMessage());
            return null;
        }
    }
}
