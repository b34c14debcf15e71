/*
 * Serves the panel's pages, its JSON API and its live event stream on the JDK's HTTP server, and
 * runs the same requests without a socket through relay. Requests over HTTP enter at exchange, and
 * relayed ones enter at relay. Both reach handle, which first answers the paths that need no
 * token, then asks SupabaseAuth for the token's capabilities and passes the "METHOD path" route to
 * api. Each API route is gated by need and refusal before it touches the store or the admin
 * objects. start must run before restart or stop, since those use the listener that start binds,
 * and every listener shares one handler pool.
 */
package dev.arbiter.web;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.arbiter.anticheat.evidence.EvidenceStore;
import dev.arbiter.geo.Countries;
import dev.arbiter.geo.ForwardingCheck;
import dev.arbiter.punishment.NetworkPunishments;
import dev.arbiter.punishment.external.ImportedPunishment;
import dev.arbiter.store.ViolationStore;
import dev.arbiter.traffic.PingDistribution;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * The web panel: its pages, the JSON API they call and the live event stream, on the JDK's HTTP
 * server. Every {@code /api} call but the public ones carries the platform's sign-in token and is
 * allowed by the capabilities {@link SupabaseAuth} finds for it; the public replay needs only its
 * share token.
 */
public final class WebServer {

    /** A finished panel response, for a browser or for the platform's command relay. */
    public record Response(int status, String contentType, byte[] body) {}

    private static final String JSON = "application/json; charset=utf-8";
    private static final String GZIP = "application/gzip";
    /** Actions that revoke a punishment, allowed by {@link SupabaseAuth#UNDO}. */
    private static final Set<String> REVOCATIONS = Set.of("unmute", "unban", "clear");

    private final ViolationStore store;
    private final WebEvents events;
    private final PanelActions actions;
    private final PanelAdmin admin;
    private final Supplier<String> mode;
    private final SupabaseAuth auth;
    private final String instanceId;
    private final String version;
    private final Supplier<String> serverName;
    /**
     * Page bodies are served as they are; a null body answers 404 through file.
     */
    private final byte[] index;
    private final byte[] global;
    private final byte[] replay;
    private final byte[] replayJs;
    /**
     * Maps an evidence id to a public replay link; a null link answers 404.
     */
    private final Function<String, String> shareUrl;
    /**
     * Sets the cutoff now minus this span, used both for who counts as online now and for the
     * region map.
     */
    private final long trafficStaleMillis;
    private final ForwardingCheck forwarding;
    private final Supplier<Boolean> countriesLoaded;
    private final Supplier<Boolean> tracking;
    private final Supplier<AnticheatStatus> anticheatStatus;
    private final Supplier<Map<String, Boolean>> checkStates;
    private final EvidenceStore evidence;
    private final IntFunction<List<ImportedPunishment>> imported;
    private final Logger logger;
    /** Handler threads; an open event stream holds one, so the pool grows as needed. */
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Arbiter web panel");
        t.setDaemon(true);
        return t;
    });
    /**
     * Null until start; it is swapped only under the object's lock, by restart.
     */
    private HttpServer http;

    public WebServer(ViolationStore store, WebEvents events, PanelActions actions, PanelAdmin admin,
                     Supplier<String> mode, SupabaseAuth auth, String instanceId, String version,
                     Supplier<String> serverName, byte[] index, byte[] global, byte[] replay,
                     byte[] replayJs, Function<String, String> shareUrl, long trafficStaleMillis,
                     ForwardingCheck forwarding, Supplier<Boolean> countriesLoaded,
                     Supplier<Boolean> tracking, Supplier<AnticheatStatus> anticheatStatus,
                     Supplier<Map<String, Boolean>> checkStates, EvidenceStore evidence,
                     IntFunction<List<ImportedPunishment>> imported, Logger logger) {
        this.store = store;
        this.events = events;
        this.actions = actions;
        this.admin = admin;
        this.mode = mode;
        this.auth = auth;
        this.instanceId = instanceId;
        this.version = version;
        this.serverName = serverName;
        this.index = index;
        this.global = global;
        this.replay = replay;
        this.replayJs = replayJs;
        this.shareUrl = shareUrl;
        this.trafficStaleMillis = trafficStaleMillis;
        this.forwarding = forwarding;
        this.countriesLoaded = countriesLoaded;
        this.tracking = tracking;
        this.anticheatStatus = anticheatStatus;
        this.checkStates = checkStates;
        this.evidence = evidence;
        this.imported = imported;
        this.logger = logger;
    }

    /** Binds and starts listening; throws when the address cannot be bound. */
    public synchronized void start(String host, int port) throws IOException {
        http = bind(host, port);
    }

    /** Moves the panel: the new address is bound first, so a failed bind keeps the old one. */
    public synchronized void restart(String host, int port) throws IOException {
        HttpServer next = bind(host, port);
        // stop(0) closes the old listener without waiting for exchanges in progress.
        http.stop(0);
        http = next;
    }

    /** Closes the listener and every open stream. */
    public synchronized void stop() {
        http.stop(0);
        // shutdownNow interrupts the handler threads, and that ends each stream's sleep with
        // InterruptedException.
        pool.shutdownNow();
    }

    private HttpServer bind(String host, int port) throws IOException {
        // A backlog of 0 lets the system pick its default queue length.
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        // One context at the root sends every path to exchange; handle does the routing by exact
        // path.
        server.createContext("/", this::exchange);
        server.setExecutor(pool);
        server.start();
        return server;
    }

    /**
     * Runs one panel request without a socket, through the same checks as HTTP. The event stream
     * is HTTP only.
     */
    public Response relay(String method, String pathAndQuery, String body, String bearerToken) {
        // Splits at the first '?': "/api/chat?since=5" gives the path "/api/chat" and the query
        // "since=5", and no '?' gives an empty query map.
        int q = pathAndQuery.indexOf('?');
        return handle(method, q < 0 ? pathAndQuery : pathAndQuery.substring(0, q),
                query(q < 0 ? null : pathAndQuery.substring(q + 1)), body, bearerToken);
    }

    private void exchange(HttpExchange ex) throws IOException {
        // try-with-resources closes the exchange on every path, including a finished stream and a
        // thrown exception.
        try (ex) {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String header = ex.getRequestHeaders().getFirst("Authorization");
            // Only a "Bearer " header (7 characters) yields a token; any other header, or none,
            // passes null to the capability lookup.
            String token = header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
            // A browser's event stream cannot send headers, so its token comes in the query.
            Response r = ex.getRequestURI().getPath().equals("/api/events") ? stream(ex, q.get("token"))
                    : handle(ex.getRequestMethod(), ex.getRequestURI().getPath(), q,
                            new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), token);
            // Only stream returns null, and it has already sent its own headers, so nothing more
            // may be written.
            if (r == null) return;
            ex.getResponseHeaders().set("Content-Type", r.contentType());
            // An empty body must be sent as -1, which means no body; 0 would start a chunked body
            // of open length.
            ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
            ex.getResponseBody().write(r.body());
        }
    }

    /** The live feed as server-sent events, kept open with a ping until the viewer leaves. */
    private Response stream(HttpExchange ex, String token) throws IOException {
        // The stream needs the CHAT capability, checked with the token from the query.
        Response refused = refusal(auth.capabilities(token), SupabaseAuth.CHAT);
        if (refused != null) return refused;
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        // Length 0 makes the response chunked and open-ended, so events can be written for as long
        // as the viewer stays.
        ex.sendResponseHeaders(200, 0);
        // Registers the response stream so that events can write feed lines to it from other
        // threads.
        WebEvents.Client client = events.register(ex.getResponseBody());
        try {
            while (true) {
                // The ping doubles as a liveness test: writing to a closed connection throws
                // IOException, which ends the loop.
                client.ping();
                Thread.sleep(15_000);
            }
        } catch (IOException | InterruptedException e) {
            return null; // the viewer left, or the panel stopped
        } finally {
            // Unregisters on every exit so that events never writes to a closed stream.
            events.unregister(client);
        }
    }

    private Response handle(String method, String path, Map<String, String> q, String body, String token) {
        try {
            // Static pages, /api/info and /api/replay are answered without looking at the token at
            // all.
            Response open = switch (path) {
                case "/" -> file(index, "text/html; charset=utf-8");
                case "/global" -> file(global, "text/html; charset=utf-8");
                case "/replay" -> file(replay, "text/html; charset=utf-8");
                case "/replay.js" -> file(replayJs, "text/javascript; charset=utf-8");
                case "/api/info" -> json(obj("server", serverName.get(), "instance", instanceId,
                        "version", version, "mode", mode.get(), "platform", auth.url(), "key", auth.key()));
                // The public replay is found by its share token "r"; an unknown token gives a null
                // bundle and so 404.
                case "/api/replay" -> file(evidence.sharedBundle(q.get("r")), GZIP);
                // Null marks an /api path that needs sign-in; an unknown path outside /api answers
                // 404 without any token lookup.
                default -> path.startsWith("/api/") ? null : message(404, "not found");
            };
            if (open != null) return open;
            Set<String> caps = auth.capabilities(token);
            // With no capabilities at all the answer is 401 straight away; otherwise api checks
            // the capability of that one route.
            return caps.isEmpty() ? refusal(caps, SupabaseAuth.VIEW) : api(method + " " + path, q, body, caps);
        } catch (RuntimeException e) {
            logger.fine("Panel request " + path + " failed: " + e);
            return message(400, String.valueOf(e.getMessage()));
        }
    }

    private Response api(String route, Map<String, String> q, String body, Set<String> caps) {
        // A missing "server" or the value "all" becomes null, meaning every server.
        String server = q.getOrDefault("server", "all").equals("all") ? null : q.get("server");
        long since = num(q, "since", 0);
        // The cast keeps only the low 32 bits of a very large limit.
        int limit = (int) num(q, "limit", 100);
        // An absent action is "", which is not a revocation and so needs PUNISH.
        String action = q.getOrDefault("action", "");
        // The route joins method and path, so GET and POST on /api/settings or /api/file are
        // different routes, and a wrong method falls to 404.
        return switch (route) {
            case "GET /api/me" -> json(obj("capabilities", caps));
            case "GET /api/chat" -> need(caps, SupabaseAuth.CHAT, () -> json(store.recentChat(server, since, limit)));
            case "GET /api/decisions" -> need(caps, SupabaseAuth.VIEW, () -> json(store.recentDecisions(since, limit)));
            case "GET /api/imported" -> need(caps, SupabaseAuth.VIEW, () -> json(imported.apply(limit)));
            case "GET /api/dashboard" -> need(caps, SupabaseAuth.VIEW, () -> json(dashboard(server, since, q)));
            case "GET /api/players" -> need(caps, SupabaseAuth.VIEW, () -> json(store.listPlayers(server, since, limit)));
            case "GET /api/ranks" -> need(caps, SupabaseAuth.VIEW, () -> raw(admin.ranksJson(q.getOrDefault("uuids", ""))));
            case "GET /api/player" -> need(caps, SupabaseAuth.VIEW, () -> json(player(UUID.fromString(q.get("uuid")), since, q, caps)));
            // The capability is chosen from the action before anything runs: unmute, unban and
            // clear need UNDO, and every other action needs PUNISH.
            case "POST /api/action" -> need(caps, REVOCATIONS.contains(action) ? SupabaseAuth.UNDO : SupabaseAuth.PUNISH,
                    () -> message(200, actions.execute(action, UUID.fromString(q.get("uuid")), q.get("name"),
                            num(q, "duration", 0), q.get("reason"))));
            case "GET /api/items" -> need(caps, SupabaseAuth.VIEW, () -> json(items(server, since, limit, q)));
            case "POST /api/items/return" -> need(caps, SupabaseAuth.UNDO, () -> message(200, actions.revertItems(ids(q))));
            case "POST /api/items/cancel" -> need(caps, SupabaseAuth.UNDO, () -> message(200, actions.cancelItemReturns(ids(q))));
            case "GET /api/anticheat" -> need(caps, SupabaseAuth.VIEW, () -> json(obj("status", anticheatStatus.get(),
                    "checks", checkStates.get(), "catalog", CheckCatalog.CHECKS, "incidents", evidence.recent(since, limit))));
            case "GET /api/evidence" -> need(caps, SupabaseAuth.VIEW, () -> file(evidence.bundle(q.get("id")), GZIP));
            case "POST /api/share" -> need(caps, SupabaseAuth.VIEW, () -> {
                String url = shareUrl.apply(q.get("id"));
                return url == null ? message(404, "not found") : json(obj("url", url));
            });
            case "GET /api/checklist" -> need(caps, SupabaseAuth.VIEW, () -> raw(admin.checklistJson()));
            // A holder of PRESETS is checked against PRESETS, and anyone else against SETTINGS.
            case "GET /api/settings" -> need(caps, caps.contains(SupabaseAuth.PRESETS) ? SupabaseAuth.PRESETS : SupabaseAuth.SETTINGS,
                    () -> raw(admin.settingsJson()));
            // Presets alone may change the checks table and nothing else.
            case "POST /api/settings" -> need(caps, caps.contains(SupabaseAuth.PRESETS) ? SupabaseAuth.PRESETS : SupabaseAuth.SETTINGS,
                    () -> message(200, admin.applySettings(caps.contains(SupabaseAuth.SETTINGS) ? body : "{\"arrays\":{\"checks\":"
                            + JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("arrays").get("checks") + "}}")));
            case "GET /api/files" -> need(caps, SupabaseAuth.SETTINGS, () -> json(admin.configFiles()));
            // A config that cannot be read gives a null string, so file answers 404.
            case "GET /api/file" -> need(caps, SupabaseAuth.SETTINGS, () -> file(bytes(admin.readConfig(q.get("name"))), "text/plain; charset=utf-8"));
            case "POST /api/file" -> need(caps, SupabaseAuth.SETTINGS, () -> message(200, admin.writeConfig(q.get("name"), body)));
            case "POST /api/reset" -> need(caps, SupabaseAuth.SETTINGS, () -> message(200, admin.resetSettings()));
            case "POST /api/rename" -> need(caps, SupabaseAuth.SETTINGS, () -> message(200, admin.renameServer(q.get("from"), q.get("to"))));
            // Signed-in callers also get 404 for any route not listed.
            default -> message(404, "not found");
        };
    }

    /** Everything the dashboard draws, for one server or ({@code null}) every server. */
    private JsonObject dashboard(String server, long since, Map<String, String> q) {
        // Timeline buckets default to one hour and the time zone offset to 0; one reading of now
        // keeps both cutoffs consistent.
        long bucket = num(q, "bucket", 3_600_000), tz = num(q, "tz", 0), now = System.currentTimeMillis();
        List<ViolationStore.PingPlayer> pings = store.pingPlayers(server, since);
        List<JsonObject> regions = new ArrayList<>();
        for (ViolationStore.RegionCount r : store.regionDistribution(server,
                ViolationStore.RegionFilter.parse(q.get("filter")), since, now - trafficStaleMillis)) {
            // A code with no known country is shown as its raw code.
            Countries.Country country = Countries.of(r.country());
            regions.add(obj("country", country == null ? r.country() : country.name(),
                    "continent", Countries.continentName(r.continent()), "players", r.players()));
        }
        return obj("servers", store.servers(), "online", store.onlineNow(now - trafficStaleMillis),
                "totals", store.totals(server, since), "categories", store.categoryTotals(server, since),
                "actions", store.actionTotals(server, since), "perServer", store.serverTotals(since),
                "timeline", store.timeline(server, since, bucket, tz), "offenders", store.topOffenders(server, 10),
                "traffic", store.trafficHistory(server, since, bucket, tz),
                "playtime", store.playtimeStats(server, since), "retention", store.retention(server, since, now),
                "topPlaytime", store.topPlaytime(server, since, 10),
                "ping", obj("overall", PingDistribution.overall(pings), "countries", PingDistribution.byCountry(pings),
                        "continents", PingDistribution.byContinent(pings)),
                "map", obj("loaded", countriesLoaded.get(), "tracking", tracking.get(),
                        "forwarding", forwarding.state(), "advice", forwarding.advice(), "regions", regions));
    }

    /** One player's page; their chat only for those who may read chat. */
    private JsonObject player(UUID uuid, long since, Map<String, String> q, Set<String> caps) {
        // Player timelines default to one-day buckets.
        long bucket = num(q, "bucket", 86_400_000), tz = num(q, "tz", 0);
        List<JsonObject> accounts = new ArrayList<>();
        // Other accounts seen on the same networks as this player.
        for (ViolationStore.SharedAddress a : store.playersOnNetworks(store.networksOf(uuid), uuid, 0, 50)) {
            accounts.add(obj("uuid", a.uuid(), "name", a.name(),
                    "address", NetworkPunishments.maskedNetwork(a.ip(), false), "lastSeen", a.lastSeen()));
        }
        return obj("name", store.lastKnownName(uuid), "banned", store.isBanned(uuid),
                "history", store.history(uuid, 100),
                "chat", caps.contains(SupabaseAuth.CHAT) ? store.playerChat(uuid, 100) : List.of(),
                "categories", store.categoryBreakdown(uuid), "actions", store.playerActionBreakdown(uuid),
                "timeline", store.playerTimeline(uuid, since, bucket, tz),
                "playtime", store.totalPlaytimeSeconds(uuid), "sessions", store.recentSessions(uuid, 20),
                "days", store.playtimeByDay(uuid, since, tz), "accounts", accounts);
    }

    /** Deleted items in one state, with the count in every state. */
    private JsonObject items(String server, long since, int limit, Map<String, String> q) {
        ViolationStore.ItemFilter filter = new ViolationStore.ItemFilter(since,
                ViolationStore.ItemState.parse(q.get("state")), q.get("search"), server, q.get("source"));
        // The counts use the same filter as the list, so both describe the same search.
        return obj("items", store.deletedItems(filter, limit), "counts", store.itemStateCounts(filter));
    }

    private static List<Long> ids(Map<String, String> q) {
        // "3, 7,,9" gives [3, 7, 9]: blank pieces are dropped and the others are trimmed, while a
        // non-number throws and ends as a 400.
        return Arrays.stream(q.getOrDefault("ids", "").split(",")).filter(s -> !s.isBlank())
                .map(s -> Long.valueOf(s.trim())).toList();
    }

    /**
     * The supplier runs only when the capability is held, so a refused call does no store or admin
     * work.
     */
    private static Response need(Set<String> caps, String capability, Supplier<Response> then) {
        Response refused = refusal(caps, capability);
        return refused != null ? refused : then.get();
    }

    /** Null when allowed; 401 without any grant, 403 without this one. */
    private static Response refusal(Set<String> caps, String capability) {
        if (caps.contains(capability)) return null;
        // The same missing grant gives 401 to a token with no grants at all and 403 to one that
        // has others.
        return caps.isEmpty() ? message(401, "Sign in with an account linked to this server.")
                : message(403, "Your account may not do that here.");
    }

    private static long num(Map<String, String> q, String key, long fallback) {
        String v = q.get(key);
        // A missing or blank value takes the fallback; "abc" throws NumberFormatException, and
        // handle turns that into a 400.
        return v == null || v.isBlank() ? fallback : Long.parseLong(v.trim());
    }

    /**
     * Decodes names and values, so '+' becomes a space. A piece with no '=' or an empty name is
     * skipped, and a repeated name keeps its last value: "a=1&b&=2&a=3" gives {a=3}.
     */
    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    /** A JSON object from alternating names and values. */
    private static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        // Expects an even count with a String at each even index; each value becomes a JSON tree
        // through Gson.
        for (int i = 0; i < pairs.length; i += 2) o.add((String) pairs[i], WebJson.GSON.toJsonTree(pairs[i + 1]));
        return o;
    }

    private static Response json(Object value) {
        return raw(WebJson.GSON.toJson(value));
    }

    private static Response raw(String json) {
        return new Response(200, JSON, bytes(json));
    }

    private static Response message(int status, String text) {
        // Every message response, error or success, is a JSON object of the form {"message":
        // text}.
        return new Response(status, JSON, bytes(obj("message", text).toString()));
    }

    private static Response file(byte[] body, String type) {
        // A null body, such as a missing bundle or an unread config, becomes a 404 message.
        return body == null ? message(404, "not found") : new Response(200, type, body);
    }

    private static byte[] bytes(String text) {
        // Null passes through as null so that file can turn it into a 404.
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }
}
