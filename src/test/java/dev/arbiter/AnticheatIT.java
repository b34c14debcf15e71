/*
 * Tests the anticheat end to end by sending player actions as console lines (join, move, look,
 * swing, attack, tp) and waiting for the printed results. Each test opens a server on the
 * temporary folder through start, which stores the console in a field that stop closes after the
 * test. A test that closes the console itself sets the field to null or replaces it. Results are
 * read from console lines, from the SQLite tables after shutdown, from posts caught by a local
 * webhook server, and from the replay served over HTTP.
 */
package dev.arbiter;

import static dev.arbiter.Arbiter.expect;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Console;

/** The anticheat in the stand-in server, whose console players' packets pass through the packet layer. */
class AnticheatIT {
    @TempDir
    Path dir;
    /**
     * This is shared by start, lines, quiet and stop, and is null while no server is open.
     */
    private Console console;

    @AfterEach
    void stop() {
        // The null check covers a test that closed and cleared the console itself, and a test that
        // failed before start.
        if (console != null) {
            console.close();
        }
    }

    @Test
    void armsOnlyWhileNobodyIsOnlineAndStandsDownWhenSwitchedOff() throws Exception {
        // The server starts without the anticheat, so Alice can be online before it is switched
        // on.
        start();
        lines("join Alice");
        Arbiter.set(dir, "anticheat.enabled", true);
        lines("arbiter reload");
        expect(console, "Anticheat cannot start with players online");
        expect(console, "Anticheat: Off — Switched on, but the packet layer can only start while nobody is connected");

        // The folder keeps the accepted terms and the enabled setting, so a plain restart with
        // nobody online is enough to arm it.
        console.close();
        console = Console.start(dir);
        // The four checks are the ones the next test triggers: Speed, Flight, KillAura and Reach.
        expect(console, "Anticheat armed with 4 checks");
        lines("join Alice", "arbiter reload");
        expect(console, "Anticheat: Watching 1 player — alerts only");
        Arbiter.set(dir, "anticheat.enabled", false);
        lines("arbiter reload");
        expect(console, "Anticheat stood down — switched off in the configuration");
        expect(console, "Anticheat: Off — Switched off");
    }

    @Test
    void eachCheckFlagsACheaterAndNotAFairPlayer() throws Exception {
        start("anticheat.enabled", true);
        lines("join Fair", "join Cheater");
        Thread.sleep(3500); // the grace after joining

        // Walking off from standing still on flat ground, as the game's physics moves a player.
        double z = 0.5;
        // Each tick the step keeps 0.546 of the last step and adds 0.098. That gives steps of
        // 0.098, then 0.1515, and so on, approaching 0.098 / 0.454 ≈ 0.216 blocks per tick; z goes
        // 0.598, 0.7495 and onward.
        double step = 0;
        for (int tick = 0; tick < 20; tick++) {
            step = step * 0.546 + 0.098;
            z += step;
            lines("move Fair 0.5 64 " + z);
        }
        quiet("Fair");
        // A full block per tick is about 4.6 times the fair walker's top step, so only this player
        // should trip Speed.
        for (int tick = 1; tick <= 10; tick++) {
            lines("move Cheater 3.5 64 " + (0.5 + tick));
        }
        expect(console, "Cheater flagged Speed");
        lines("tp Cheater 3.5 69 20.5");
        Thread.sleep(1100);
        // Thirty moves at the same spot, five blocks above the ground height 64 used elsewhere,
        // with no fall, is what the Flight check has to catch.
        for (int tick = 0; tick < 30; tick++) {
            lines("move Cheater 3.5 69 20.5");
        }
        expect(console, "Cheater flagged Flight");

        // The players stand two blocks apart on the z axis, with Cheater at the lower z.
        lines("tp Fair 0.5 64 30.5", "tp Cheater 0.5 64 28.5");
        Thread.sleep(1100);
        // In the game's convention, yaw 180 faces toward lower z, so Fair faces Cheater and swings
        // before each hit, as a real attack does.
        lines("look Fair 180 0");
        for (int hit = 0; hit < 5; hit++) {
            lines("swing Fair", "attack Fair Cheater");
        }
        quiet("Fair");
        lines("look Cheater 90 0"); // facing sideways, away from Fair
        for (int hit = 0; hit < 6; hit++) {
            lines("attack Cheater Fair");
        }
        expect(console, "Cheater flagged KillAura");
        // Cheater stands six blocks from Fair and faces him at yaw 0. Cheater swings before each
        // hit, so only the distance is out of line.
        lines("tp Cheater 0.5 64 24.5", "look Cheater 0 0");
        for (int hit = 0; hit < 6; hit++) {
            lines("swing Cheater", "attack Cheater Fair");
        }
        expect(console, "Cheater flagged Reach");
    }

    @Test
    void aFlagAlertsStaffIsAuditedAndKeepsItsEvidence() throws Exception {
        start("anticheat.enabled", true);
        // Muted holds the alert permission but turns alerts off, so Muted should see none of them.
        lines("join Mod", "perm Mod arbiter.anticheat.alerts", "join Muted", "perm Muted arbiter.anticheat.alerts",
                "run Muted /arbiter alerts off", "join Cheater", "join Target", "give Cheater DIAMOND_SWORD",
                // Far from spawn, where the evidence's terrain has to keep big coordinates.
                "tp Target 20000000.5 64 20000006.5", "tp Cheater 20000000.5 64 20000000.5");
        Thread.sleep(1100);
        lines("move Cheater 20000000.5 64 20000000.8");
        for (int hit = 0; hit < 10; hit++) {
            lines("swing Cheater", "attack Cheater Target");
        }
        expect(console, "\\[Mod\\] .*Cheater flagged Reach");
        // await returns null when no line matches within the second.
        assertNull(console.await("\\[Muted\\] .*flagged", Duration.ofSeconds(1)));
        // The database is read only after shutdown, and clearing the field keeps stop from closing
        // the console twice.
        console.close();
        console = null;

        try (Connection db = DriverManager.getConnection(Access.sqlite(dir))) {
            ResultSet audit = db.createStatement().executeQuery("SELECT COUNT(*) FROM arbiter_audit"
                    + " WHERE name = 'Cheater' AND category = 'hacking' AND evidence IS NOT NULL");
            assertTrue(audit.next() && audit.getInt(1) > 0);
            ResultSet evidence = db.createStatement().executeQuery(
                    "SELECT check_ids, bundle FROM arbiter_evidence WHERE name = 'Cheater'");
            // The evidence row names the reach check among the check ids behind it.
            assertTrue(evidence.next() && evidence.getString(1).contains("combat.reach"));
            JsonObject bundle = unzip(evidence.getBytes(2));
            assertEquals("diamond_sword", bundle.getAsJsonObject("snapshot").getAsJsonArray("inventory")
                    .get(0).getAsJsonObject().get("type").getAsString());
            boolean farTerrain = false;
            // Each cell's first number must lie within five of 20000000, which shows that the
            // recorded terrain kept the far coordinates.
            for (var cell : bundle.getAsJsonArray("cells")) {
                farTerrain |= Math.abs(cell.getAsJsonArray().get(0).getAsInt() - 20000000) <= 5;
            }
            assertTrue(farTerrain);
        }
    }

    @Test
    void punishesUpTheLadderAndSharesTheReplay() throws Exception {
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        HttpServer discord = Access.webhook(posts);
        try {
            // Punishing in enforce mode, with reach worth 5 points, lets the hits climb the ladder
            // fast. The webhook points at the local server, and warn and ban posts are switched
            // on.
            String status = start("anticheat.enabled", true, "anticheat.punish", true, "mode", "enforce",
                    "anticheat.checks.combat.reach.points", 5.0,
                    "discord.webhook-url", "http://127.0.0.1:" + discord.getAddress().getPort() + "/hook",
                    "discord.notify.warn", true, "discord.notify.ban", true);
            assertTrue(status.endsWith("Anticheat: Watching 0 players — punishing"), status);
            lines("join Cheater", "join Target", "tp Cheater 0.5 64 -5.5");
            for (int hit = 0; hit < 30; hit++) {
                lines("swing Cheater", "attack Cheater Target");
            }
            String warned = post(posts, "Cheater - warn");
            // Group 1 is the web panel's base address and group 2 is the replay id; both are
            // reused to fetch the replay.
            Matcher link = Pattern.compile("(http://127\\.0\\.0\\.1:\\d+)/replay\\?r=([\\w-]+)").matcher(warned);
            assertTrue(link.find(), warned);
            // The ban post follows the warn post, and the ban shows as a kick on the console.
            post(posts, "Cheater - ban");
            expect(console, "\\[Cheater kicked\\]");

            HttpResponse<InputStream> replay = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                    URI.create(link.group(1) + "/api/replay?r=" + link.group(2))).build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            // The replay body is gzipped JSON whose name field holds the punished player.
            assertEquals(200, replay.statusCode());
            assertEquals("Cheater", unzip(replay.body().readAllBytes()).get("name").getAsString());
        } finally {
            // Stopping with no delay ends the local webhook server at once, even when the test
            // fails.
            discord.stop(0);
        }
    }

    /**
     * Starts the server with the settings and accepts the terms.
     *
     * @return the anticheat's status line
     */
    private String start(Object... settings) throws Exception {
        // Arbiter.start has already waited for the enabled line. The status line then gets one
        // more second, so the result can be null.
        console = Arbiter.start(dir, settings);
        return console.await("Anticheat: ", Duration.ofSeconds(1));
    }

    private void lines(String... lines) {
        for (String line : lines) {
            console.line(line);
        }
    }

    /** No alert about the player has been printed. */
    private void quiet(String name) throws InterruptedException {
        assertNull(console.await(name + " flagged", Duration.ofSeconds(1)));
    }

    /**
     * Polls up to 10 s for each post and skips posts with other titles. The loop fails once a poll
     * waits the full 10 s and nothing comes.
     */
    private static String post(BlockingQueue<String> posts, String title) throws InterruptedException {
        for (String body = posts.poll(10, TimeUnit.SECONDS); body != null; body = posts.poll(10, TimeUnit.SECONDS)) {
            if (body.contains(title)) {
                return body;
            }
        }
        throw new AssertionError("no Discord post titled " + title);
    }

    /**
     * Used both for the evidence bundle stored in the database and for the replay body served over
     * HTTP.
     */
    private static JsonObject unzip(byte[] gzipped) throws Exception {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(gzipped))) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }
}
