package dev.arbiter.web;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Resolves a website user's capabilities for a panel assigned to this server.
 *
 * <p>The panel sends its Supabase JWT; {@code arbiter_my_caps(server_id)} returns
 * which capabilities that user holds against this instance. The whole decision
 * happens in the database; this only ferries a JWT. Results are cached briefly
 * to avoid a round-trip per panel request.
 */
public final class SupabaseAuth {

    public static final String VIEW = "view";
    public static final String CHAT = "chat";
    public static final String PUNISH = "punish";
    public static final String UNDO = "undo";
    /** Edit this instance's settings from the panel. */
    public static final String SETTINGS = "settings";
    /** View/edit evidence presets from the panel. */
    public static final String PRESETS = "presets";

    private static final long TTL_MILLIS = 60_000L;

    private final String url;
    private final String anon;
    private final String instanceId;
    private final Logger logger;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();
    private final Map<String, Cached> cache = new ConcurrentHashMap<>();

    public SupabaseAuth(String url, String anon, String instanceId, Logger logger) {
        // Strips trailing slashes so appending "/rest/v1/rpc/..." never yields a double slash;
        // "base//" becomes "base".
        this.url = url.replaceAll("/+$", "");
        this.anon = anon;
        this.instanceId = instanceId;
        this.logger = logger;
    }

    /** The capabilities the panel user holds on this instance (empty if none/unassigned). */
    public Set<String> capabilities(String jwt) {
        if (jwt == null || jwt.isBlank()) return Set.of();
        long now = System.currentTimeMillis();
        Cached c = cache.get(jwt);
        // A hit counts only while expires is strictly later than now, so at the exact expiry
        // instant the JWT is queried again.
        if (c != null && c.expires > now) return c.caps;

        // query never throws; any failure comes back as an empty set, which the branch below
        // leaves uncached.
        Set<String> caps = query(jwt);
        if (!caps.isEmpty()) {
            // Past 500 entries the whole map is emptied, so every JWT pays one fresh round-trip
            // afterwards.
            if (cache.size() > 500) cache.clear(); // crude bound on cache size
            cache.put(jwt, new Cached(caps, now + TTL_MILLIS));
        } else {
            // Don't cache denials — a fresh grant should take effect immediately.
            cache.remove(jwt);
        }
        return caps;
    }

    /** The platform's address, where the panel's page signs in. */
    String url() {
        return url;
    }

    /** The platform's publishable key, which the panel's page sends with its platform calls. */
    String key() {
        return anon;
    }

    private Set<String> query(String jwt) {
        try {
            // The key must match the RPC's parameter name, p_server_id.
            String body = "{\"p_server_id\":\"" + instanceId + "\"}";
            HttpRequest req = HttpRequest.newBuilder(URI.create(url + "/rest/v1/rpc/arbiter_my_caps"))
                    .timeout(Duration.ofSeconds(8))
                    .header("apikey", anon)
                    .header("Authorization", "Bearer " + jwt)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            // Any status of 300 or above means no capabilities, the same result as an empty grant.
            if (resp.statusCode() >= 300) return Set.of();
            return parse(resp.body());
        } catch (Exception e) {
            // Logged at fine, so failures are silent at default log levels.
            logger.fine("Auth check failed: " + e.getMessage());
            return Set.of();
        }
    }

    /** Parses a JSON string array like ["view","chat"] into a set of letter-only names. */
    static Set<String> parse(String body) {
        Set<String> out = new LinkedHashSet<>();
        // Tolerant: pull quoted tokens out of the array.
        for (String piece : body.replace("[", "").replace("]", "").split(",")) {
            // For ["view","chat"] this yields view and chat; a body of [] yields nothing, and
            // names containing digits, underscores or spaces are dropped.
            String name = piece.trim().replace("\"", "");
            if (!name.isEmpty() && name.chars().allMatch(Character::isLetter)) out.add(name);
        }
        // The result is immutable because cached sets are handed to every caller with the same
        // JWT.
        return Set.copyOf(out);
    }

    private record Cached(Set<String> caps, long expires) {}
}
