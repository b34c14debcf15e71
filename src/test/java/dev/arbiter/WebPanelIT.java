/*
 * Exercises the web panel over HTTP, with a new Platform and server for each test. Each test first
 * checks that a page names the routes it relies on. It then creates platform users, links them
 * through /arbiter link, and calls the panel API with their bearer tokens. call() builds every
 * request, json() requires a 200 and parses it, and message() returns the message field of a POST
 * reply. linked() is the only way a test gets a token the panel accepts. Console lines drive
 * players, and some rows are written straight into the SQLite file.
 */
package dev.arbiter;

import static dev.arbiter.Arbiter.expect;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Console;
import standin.Platform;

/** The web panel over HTTP, signed in at the platform stand-in, with the plug-in in the stand-in server. */
class WebPanelIT {
    @TempDir
    Path dir;
    /**
     * One client for every request, including the long-lived event stream.
     */
    private final HttpClient http = HttpClient.newHttpClient();
    private Platform platform;
    private Console c;
    /**
     * The panel's root URL, which call() prefixes to every path; panelAddressAndPortMove reassigns
     * it after moving the port.
     */
    private String base;

    /**
     * Each test gets its own platform and server, with central.url pointing the plugin at this
     * platform, so no accounts or grants carry over between tests.
     */
    @BeforeEach
    void start() throws Exception {
        platform = Platform.start(0);
        c = Arbiter.start(dir, "central.url", platform.url());
        base = Access.panelUrl(dir);
    }

    /**
     * The server is closed before the platform it was configured against.
     */
    @AfterEach
    void stop() {
        c.close();
        platform.stop();
    }

    /** Job 1: nothing without a linked account; a linked user gets the grants, the owner everything and may take them away. */
    @Test
    void signInGivesWhatTheGrantsAllow() throws Exception {
        // /api/info answers without a token and names the platform the panel signs in against.
        JsonObject info = json("GET", "/api/info", null, null).getAsJsonObject();
        assertEquals(platform.url(), info.get("platform").getAsString());
        page("/", "/auth/v1/token?grant_type=password", "/rest/v1/rpc/arbiter_redeem_code", "/api/me",
                "/rest/v1/rpc/arbiter_managers", "/rest/v1/rpc/arbiter_revoke");
        // Without a token both routes refuse, and a signed-in platform user with no link is
        // refused as well.
        assertEquals(401, call("GET", "/api/me", null, null).statusCode());
        assertEquals(401, call("GET", "/api/players", null, null).statusCode());
        platform.addUser("eve@example.com", "pw");
        String stranger = platform.signIn("eve@example.com", "pw");
        assertEquals(401, call("GET", "/api/players", stranger, null).statusCode());

        // A linked non-owner gets exactly view, chat, punish and undo, so players opens but
        // settings and reset give 403.
        String steve = linked("Steve", false);
        assertEquals(Set.of("view", "chat", "punish", "undo"), strings(json("GET", "/api/me", steve, null)
                .getAsJsonObject().getAsJsonArray("capabilities")));
        assertEquals(200, call("GET", "/api/players", steve, null).statusCode());
        assertEquals(403, call("GET", "/api/settings", steve, null).statusCode());
        assertEquals(403, call("POST", "/api/reset", steve, null).statusCode());
        String olive = linked("Olive", true);
        assertEquals(200, call("GET", "/api/settings", olive, null).statusCode());

        // Both RPCs are keyed on this server's instance id from /api/info. The object is left open
        // so each call can append its own fields.
        String server = "{\"p_server_id\":\"" + info("instance") + "\"";
        JsonArray managers = JsonParser.parseString(rpc("arbiter_managers", olive, server + "}")).getAsJsonArray();
        // The email is matched with the capital letter it was signed up with; orElseThrow fails
        // the test if the player is not listed.
        JsonObject row = managers.asList().stream().map(JsonElement::getAsJsonObject)
                .filter(m -> m.get("email").getAsString().equals("Steve@example.com")).findFirst().orElseThrow();
        // Revoke is called on the platform directly with the owner's token, the way the page calls
        // it.
        rpc("arbiter_revoke", olive, server + ",\"p_user_id\":\"" + row.get("id").getAsString() + "\"}");
        // A new sign-in, since the panel holds a token's grants for a minute.
        assertEquals(401, call("GET", "/api/me", platform.signIn("Steve@example.com", "pw"), null).statusCode());
    }

    /** Job 2: chat and punishments reach the event stream as they happen; other servers' chat is in the backlog. */
    @Test
    void liveFeedShowsChatAndPunishments() throws Exception {
        // The page must build the event-stream URL with the token in the query and read chat from
        // /api/chat.
        page("/", "/api/events?token=", "/api/chat");
        String token = linked("Steve", false);
        c.line("join Alice 203.0.113.2");
        BlockingQueue<String> feed = new LinkedBlockingQueue<>();
        // The token rides in the query string, so it is URL-encoded.
        HttpResponse<Stream<String>> stream = http.send(HttpRequest.newBuilder(URI.create(base + "/api/events?token="
                + URLEncoder.encode(token, StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofLines());
        assertEquals(200, stream.statusCode());
        // A daemon thread copies stream lines into the queue, so next() can wait with a timeout
        // while the JVM can still exit. The exception thrown when the server closes the stream is
        // swallowed.
        Thread reader = new Thread(() -> {
            try {
                stream.body().forEach(feed::add);
            } catch (RuntimeException closed) {
                // the server stopped
            }
        });
        reader.setDaemon(true);
        reader.start();
        // A :ping line shows the stream is live before any chat is sent.
        next(feed, ":ping");
        c.line("chat Alice hello there");
        assertTrue(next(feed, "hello there").contains("\"type\":\"chat\""));
        // The kick targets a player who never joined. next() returns the first punishment line,
        // and it must be the WARN, so the kick may not add one.
        message("/api/action?action=kick&name=Zed&reason=spam&uuid=" + uuid("Zed"), token);
        message("/api/action?action=warn&name=Alice&reason=spam&uuid=" + uuid("Alice"), token);
        assertTrue(next(feed, "\"type\":\"punishment\"").contains("\"action\":\"WARN\""));

        // A row for another server written straight to SQLite appears with server=all but not in
        // this server's own view, which still holds the live chat.
        Access.sql(Access.sqlite(dir), "INSERT INTO arbiter_chat (uuid, name, server, message, ts, flagged)"
                + " VALUES ('0f0f0f0f-0000-4000-8000-000000000002', 'Remy', 'hub', 'hi from the hub', 1000, 0)");
        assertTrue(call("GET", "/api/chat?server=all", token, null).body().contains("hi from the hub"));
        String local = json("GET", "/api/chat?server=" + info("server"), token, null).toString();
        assertTrue(local.contains("hello there") && !local.contains("hi from the hub"), local);
    }

    /** Jobs 3 to 5: the dashboard, players with their actions, and recent and imported punishments. */
    @Test
    void dashboardPlayersAndPunishments() throws Exception {
        // The dashboard page must name every route the rest of this test calls.
        page("/", "/api/dashboard", "/api/players", "/api/ranks", "/api/player", "/api/action", "/api/decisions", "/api/imported");
        String token = linked("Steve", false);
        c.line("join Alice 203.0.113.2");
        // Both players join from one address, which is what lists Bob among Alice's accounts
        // below.
        c.line("join Bob 203.0.113.2");
        c.line("chat Alice you dumbass");
        c.line("chat Bob good game");
        c.line("quit Bob");
        // since=0 covers everything on record.
        JsonObject d = json("GET", "/api/dashboard?since=0", token, null).getAsJsonObject();
        JsonObject totals = d.getAsJsonObject("totals");
        // Two chat lines with one flagged give one category, with Alice as the top offender and
        // both messages in the first timeline bucket.
        assertEquals(2, totals.get("messages").getAsInt());
        assertEquals(1, totals.get("flagged").getAsInt());
        assertEquals(1, d.getAsJsonArray("categories").size());
        assertEquals("Alice", d.getAsJsonArray("offenders").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(2, d.getAsJsonArray("timeline").get(0).getAsJsonObject().get("messages").getAsInt());
        // Three sessions: one each for Steve, Alice and Bob.
        assertEquals(3, d.getAsJsonObject("playtime").get("sessions").getAsInt());
        for (String part : new String[] {"actions", "perServer", "traffic", "retention", "topPlaytime", "online", "ping"}) {
            assertTrue(d.has(part), part);
        }
        // No country files exist in this data folder, and the map reports not loaded.
        assertTrue(!d.getAsJsonObject("map").get("loaded").getAsBoolean());

        assertEquals(2, json("GET", "/api/players?since=0", token, null).getAsJsonArray().size());
        String alice = uuid("Alice");
        assertTrue(json("GET", "/api/ranks?uuids=" + alice + "," + uuid("Bob"), token, null).getAsJsonObject().has("ranks"));
        // The player view holds Alice's chat, and lists Bob because they share an address.
        JsonObject player = json("GET", "/api/player?since=0&uuid=" + alice, token, null).getAsJsonObject();
        assertTrue(player.getAsJsonArray("chat").toString().contains("you dumbass"));
        assertTrue(player.getAsJsonArray("accounts").toString().contains("Bob"));

        // Each call appends its verb, and duration where needed, to this query.
        String action = "/api/action?name=Alice&reason=testing&uuid=" + alice + "&action=";
        // The mute is checked through Alice's next chat, and the unmute through Steve seeing her
        // following line.
        assertTrue(message(action + "mute&duration=600", token).startsWith("muted Alice"));
        c.line("chat Alice are you there");
        expect(c, "\\[Alice\\] .*You are muted");
        message(action + "unmute", token);
        c.line("chat Alice back again");
        expect(c, "\\[Steve\\] <Alice> back again");
        message(action + "warn", token);
        message(action + "kick", token);
        expect(c, "\\[Alice kicked\\]");
        // The tempban is lifted again at once, so it is the permanent ban that kicks Alice on
        // rejoin.
        message(action + "tempban&duration=600", token);
        message(action + "unban", token);
        message(action + "ban", token);
        c.line("join Alice 203.0.113.2");
        expect(c, "\\[Alice kicked\\] You are banned");
        // clear must answer with some message; its wording is not checked.
        assertTrue(message(action + "clear", token).length() > 0);
        assertTrue(json("GET", "/api/decisions?since=0", token, null).toString().contains("testing"));

        // A name ban added through Bukkit shows among the imported punishments once
        // external.import is on and the config reloaded.
        Bukkit.getBanList(BanList.Type.NAME).addBan("Eve", "griefing", null, "console");
        Arbiter.set(dir, "external.import", true);
        c.line("arbiter reload");
        assertTrue(json("GET", "/api/imported", token, null).toString().contains("griefing"));
    }

    /** Jobs 6 and 7: deleted items returned or their return cancelled; incidents, replays and share links. */
    @Test
    void itemsAndAnticheat() throws Exception {
        page("/", "/api/items", "/api/items/", "/api/anticheat", "/api/evidence", "/api/share");
        // The replay script must name its data route and DecompressionStream, matching the gzip
        // bundle served below.
        page("/replay.js", "/api/replay", "DecompressionStream");
        // With items.action set to delete, the illegal sword is removed on quit and recorded as
        // REMOVED.
        Arbiter.set(dir, "items.action", "delete");
        c.line("arbiter reload");
        String token = linked("Steve", false);
        c.line("join Alice 203.0.113.2");
        c.line("give Alice DIAMOND_SWORD 1 sharpness:100");
        c.line("quit Alice");
        expect(c, "Alice left with 1 illegal item");
        JsonArray removed = new JsonArray();
        // Up to 100 polls, 100 ms apart, about 10 seconds. The sleep sits in the update clause, so
        // it runs only after an empty read.
        for (int i = 0; i < 100 && removed.isEmpty(); i++, Thread.sleep(100)) {  // the record is written off the main thread
            removed = json("GET", "/api/items?state=REMOVED", token, null).getAsJsonObject().getAsJsonArray("items");
        }
        String id = removed.get(0).getAsJsonObject().get("id").getAsString();
        // return moves the item to QUEUED, and cancel takes it back out, seen as the count going
        // from 1 to 0.
        message("/api/items/return?ids=" + id, token);
        assertEquals(1, json("GET", "/api/items", token, null).getAsJsonObject().getAsJsonObject("counts").get("QUEUED").getAsInt());
        message("/api/items/cancel?ids=" + id, token);
        assertEquals(0, json("GET", "/api/items", token, null).getAsJsonObject().getAsJsonObject("counts").get("QUEUED").getAsInt());

        // A gzip of a minimal replay with no frames, which the panel has to serve back unchanged.
        byte[] bundle = gzip("{\"id\":\"t-1\",\"name\":\"Alice\",\"frames\":[]}");
        try (Connection db = DriverManager.getConnection(Access.sqlite(dir));
             PreparedStatement ps = db.prepareStatement("INSERT INTO arbiter_evidence VALUES ('t-1', ?, 'Alice', "
                     + "'movement.speed', 'movement.speed', 3, 0.9, 1, 'NONE', ?, ?, ?)")) {
            ps.setString(1, uuid("Alice"));
            ps.setLong(2, System.currentTimeMillis() - 5000);
            ps.setLong(3, System.currentTimeMillis());
            ps.setBytes(4, bundle);
            ps.executeUpdate();
        }
        JsonObject ac = json("GET", "/api/anticheat", token, null).getAsJsonObject();
        assertTrue(!ac.getAsJsonObject("status").get("armed").getAsBoolean());
        // Exactly four catalog entries are expected, with the checks present and the seeded
        // incident first.
        assertEquals(4, ac.getAsJsonArray("catalog").size());
        assertTrue(ac.has("checks"));
        assertEquals("t-1", ac.getAsJsonArray("incidents").get(0).getAsJsonObject().get("id").getAsString());
        assertArrayEquals(bundle, call("GET", "/api/evidence?id=t-1", token, null, HttpResponse.BodyHandlers.ofByteArray()).body());
        // The share URL carries a key after r=. /api/replay accepts that key with no token, and an
        // unknown id or key gives 404.
        String url = json("POST", "/api/share?id=t-1", token, null).getAsJsonObject().get("url").getAsString();
        assertTrue(url.startsWith(base + "/replay?r="));
        assertEquals(404, call("POST", "/api/share?id=nope-42", token, null).statusCode());
        assertTrue(http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body()
                .contains("/replay.js"));
        // indexOf finds the first "r=", and +2 steps past it to the key.
        assertArrayEquals(bundle, call("GET", "/api/replay?r=" + url.substring(url.indexOf("r=") + 2), null, null,
                HttpResponse.BodyHandlers.ofByteArray()).body());
        assertEquals(404, call("GET", "/api/replay?r=unknown", null, null).statusCode());
    }

    /** Job 8: the settings form saved and applied, the checklist, the files, a reset and a rename. */
    @Test
    void settingsFilesResetAndRename() throws Exception {
        // The settings page must name each route this test calls.
        page("/", "/api/settings", "/api/checklist", "/api/files", "/api/file?name=", "/api/reset", "/api/rename");
        String owner = linked("Olive", true);
        assertTrue(json("GET", "/api/settings", owner, null).toString().contains("\"title\":\"Enforcement\""));
        // Settings are posted as file::key pairs under values, and an empty message is the success
        // reply.
        assertEquals("", message("/api/settings", owner, "{\"values\":{\"config.yml::mode\":\"enforce\"}}"));
        // The new mode is live in /api/info and also written to config.yml.
        assertEquals("enforce", info("mode"));
        assertEquals("enforce", config().getString("mode"));
        assertTrue(json("GET", "/api/checklist", owner, null).getAsJsonObject().getAsJsonArray("items").size() > 0);

        assertTrue(json("GET", "/api/files", owner, null).toString().contains("filters.yml"));
        String filters = call("GET", "/api/file?name=filters.yml", owner, null).body();
        // Broken YAML is refused with a message starting "invalid YAML".
        assertTrue(message("/api/file?name=filters.yml", owner, "word-list: [oops").startsWith("invalid YAML"));
        String edited = filters + "\n# edited on the panel\n";
        assertEquals("", message("/api/file?name=filters.yml", owner, edited));
        // The file on disk equals exactly what was posted.
        assertEquals(edited, Files.readString(Arbiter.data(dir).resolve("filters.yml")));

        // Reset brings the mode back to monitor, undoing the save above.
        assertEquals("", message("/api/reset", owner));
        assertEquals("monitor", info("mode"));
        // Rename takes the current server name as from and the new one as to.
        assertTrue(message("/api/rename?to=hub&from=" + info("server"), owner).startsWith("renamed "));
        assertEquals("hub", info("server"));
    }

    /** Job 9: /arbiter panel names the address; /arbiter port moves it, or keeps it when the port is taken. */
    @Test
    void panelAddressAndPortMove() throws Exception {
        // The global page must query chat across all servers.
        page("/global", "server=all");
        c.mark();
        c.line("arbiter panel");
        expect(c, java.util.regex.Pattern.quote(base));
        // This socket keeps the port bound on loopback, so the move fails and the panel keeps its
        // old port, as the GET after it shows.
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            c.line("arbiter port " + taken.getLocalPort());
            expect(c, "Could not bind to port " + taken.getLocalPort());
        }
        assertEquals(200, call("GET", "/", null, null).statusCode());
        int port;
        // Binding port 0 and closing at once yields a port that is free for the panel to take
        // next.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        c.line("arbiter port " + port);
        expect(c, "now on port " + port);
        // The move is also saved to web.port in config.yml.
        assertEquals(port, config().getInt("web.port"));
        String old = base;
        base = "http://127.0.0.1:" + port;
        assertEquals(200, call("GET", "/", null, null).statusCode());
        // Nothing listens on the old address any more.
        assertThrows(ConnectException.class, () -> http.send(HttpRequest.newBuilder(URI.create(old)).build(),
                HttpResponse.BodyHandlers.ofString()));
    }

    /** A platform account for a new player, linked with the code /arbiter link gave them; the owner claims the panel. */
    private String linked(String player, boolean owner) throws Exception {
        // Each player gets an account named after it with password pw; the token from this sign-in
        // is the one linked and returned.
        platform.addUser(player + "@example.com", "pw");
        String token = platform.signIn(player + "@example.com", "pw");
        c.line("join " + player);
        Access.link(c, platform, player, token);
        if (owner) {
            c.line("run " + player + " /arbiter owner");
            expect(c, "You now own this server's panel");
        }
        return token;
    }

    /**
     * The UUID the running server gives the name, whether or not that player has joined.
     */
    private static String uuid(String player) {
        return Bukkit.getServer().getOfflinePlayer(player).getUniqueId().toString();
    }

    private YamlConfiguration config() throws Exception {
        return YamlConfiguration.loadConfiguration(Arbiter.data(dir).resolve("config.yml").toFile());
    }

    private String info(String key) throws Exception {
        return json("GET", "/api/info", null, null).getAsJsonObject().get(key).getAsString();
    }

    /** The page, which must name each of the routes. */
    private void page(String path, String... routes) throws Exception {
        String body = call("GET", path, null, null).body();
        for (String route : routes) {
            assertTrue(body.contains(route), path + " uses " + route);
        }
    }

    /** A platform call as the page makes it; the reply's body. */
    private String rpc(String function, String token, String body) throws Exception {
        // Posts straight to the platform's RPC path with the bearer token and returns the body
        // whatever the status.
        return http.send(HttpRequest.newBuilder(URI.create(platform.url() + "/rest/v1/rpc/" + function))
                .header("Authorization", "Bearer " + token).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    private HttpResponse<String> call(String method, String path, String token, String body) throws Exception {
        return call(method, path, token, body, HttpResponse.BodyHandlers.ofString());
    }

    private <T> HttpResponse<T> call(String method, String path, String token, String body,
                                     HttpResponse.BodyHandler<T> handler) throws Exception {
        // A null body is sent as an empty string, so GET carries a body publisher too; the
        // Authorization header is set only when a token is given.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
                .method(method, HttpRequest.BodyPublishers.ofString(body == null ? "" : body));
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        return http.send(request.build(), handler);
    }

    private JsonElement json(String method, String path, String token, String body) throws Exception {
        HttpResponse<String> response = call(method, path, token, body);
        // Any status but 200 fails, naming the path and the body.
        assertEquals(200, response.statusCode(), path + ": " + response.body());
        return JsonParser.parseString(response.body());
    }

    private String message(String path, String token) throws Exception {
        return message(path, token, null);
    }

    private String message(String path, String token, String body) throws Exception {
        // Throws if the reply has no message field.
        return json("POST", path, token, body).getAsJsonObject().get("message").getAsString();
    }

    private static Set<String> strings(JsonArray array) {
        // Duplicates collapse, so comparisons ignore order and repeats.
        return Set.copyOf(array.asList().stream().map(JsonElement::getAsString).toList());
    }

    private static String next(BlockingQueue<String> lines, String text) throws InterruptedException {
        // Each poll waits up to 15 seconds, and lines without the text are dropped, so the next
        // call starts after this match. A 15-second silence ends the wait with an AssertionError.
        for (String line; (line = lines.poll(15, TimeUnit.SECONDS)) != null; ) {
            if (line.contains(text)) {
                return line;
            }
        }
        throw new AssertionError("the feed never showed " + text);
    }

    private static byte[] gzip(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer, so the bytes are taken only after the try.
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }
}
