/*
 * Sends chat, commands, signs and books through the moderation pipeline by console lines. It
 * checks what each mode prints, hides and punishes, and what lands in arbiter_chat. Each test
 * writes punishments.yml or messages.yml into the data folder before the start, or edits
 * config.yml and runs arbiter reload in between. Expectations use marks so that checks with no
 * wait see only lines printed since the last step.
 */
package dev.arbiter;

import static dev.arbiter.Arbiter.expect;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Console;

/** Chat, commands, signs and books through the moderation pipeline to the punishment ladder. */
class ChatModerationIT {
    @TempDir
    Path dir;

    /**
     * Paper's chat event: monitor and dry-run only tell; enforce hides the line, warns, then mutes
     * until the mute runs out, and a reload reaches the mute notice. Every scored line is stored.
     */
    @Test
    void chatClimbsTheLadderInEachMode() throws Exception {
        // Warn at 3 points and mute for 3 s at 8. In enforce mode, Carl's first flagged line warns
        // and his second mutes.
        Files.writeString(Arbiter.data(dir).resolve("punishments.yml"),
                "chat:\n  ladder:\n    - {at: 3, action: warn}\n    - {at: 8, action: mute, duration: 3s}\n");
        try (Console c = Arbiter.start(dir)) {
            expect(c, "Chat hook\\W+Paper AsyncChatEvent");
            // The permission is granted before Staff joins, so Staff receives the flag notices.
            c.line("perm Staff arbiter.notify");
            for (String join : List.of("Staff 203.0.113.1", "Alice 203.0.113.2", "Bob 203.0.113.3", "Carl 203.0.113.4")) {
                c.line("join " + join);
            }
            c.line("chat Alice you dumbass");
            expect(c, "Alice: would flag \\(monitor\\) word",
                    "\\[Staff\\] .*Alice was flagged for Word in chat \\(Monitor: Warn\\)", "\\[Bob\\] <Alice> you dumbass");

            Arbiter.set(dir, "mode", "dry-run");
            c.line("arbiter reload");
            c.line("chat Bob you dumbass");
            expect(c, "Bob: would warn word", "\\[Alice\\] <Bob> you dumbass");

            Arbiter.set(dir, "mode", "enforce");
            Path messages = Arbiter.data(dir).resolve("messages.yml");
            // Rewriting the mute text shows that a reload also rereads messages.yml.
            Files.writeString(messages, Files.readString(messages).replace("You are muted.", "Hush."));
            c.line("arbiter reload");
            c.mark();
            c.line("chat Carl you dumbass");
            // Duration.ZERO does not wait; it only checks lines already printed since the mark.
            assertNull(c.await("<Carl>", Duration.ZERO), "a flagged line is hidden");
            expect(c, "\\[Carl\\] .*Warning: you were flagged for Inappropriate Language", "\\[Carl actionbar\\]");
            c.line("chat Carl you dumbass");
            expect(c, "\\[Carl\\] .*You have been muted for Inappropriate Language", "\\[Carl\\] Duration: 3 seconds");
            c.line("chat Carl hello");
            expect(c, "\\[Carl\\] .*Hush\\.");
            c.mark();
            // The mute also stops private messages sent by command.
            c.line("run Carl /msg Alice hello");
            expect(c, "\\[Carl\\] .*Hush\\.");
            // 3.5 s outlasts the 3-second mute, so Carl's next line is shown.
            Thread.sleep(3500);
            c.line("chat Carl hello again");
            expect(c, "\\[Alice\\] <Carl> hello again");
        }
        // Only Carl's two enforced lines are hidden. The two lines the mute refused do not appear
        // in the table.
        assertEquals(List.of("Alice you dumbass", "Bob you dumbass", "Carl you dumbass true", "Carl you dumbass true",
                "Carl hello again"), rows("SELECT name, message, hidden FROM arbiter_chat ORDER BY ts"));
    }

    /** Spigot's chat event when the server has no Paper API. */
    @Test
    void spigotChatIsModeratedToo() throws Exception {
        // The property makes the server lack the Paper API. It is cleared in finally so that later
        // tests get Paper again.
        System.setProperty("standin.spigot", "true");
        try (Console c = Arbiter.start(dir, "mode", "enforce")) {
            expect(c, "Chat hook\\W+Spigot AsyncPlayerChatEvent");
            c.line("join Dave 203.0.113.5");
            c.mark();
            c.line("chat Dave you dumbass");
            assertNull(c.await("<Dave>", Duration.ZERO));
            expect(c, "\\[Dave\\] .*Warning");
            c.line("chat Dave you dumbass");
            expect(c, "\\[Dave\\] .*You have been muted");
            c.line("chat Dave hi");
            expect(c, "\\[Dave\\] .*You are muted");
        } finally {
            System.clearProperty("standin.spigot");
        }
    }

    /** Monitored commands, signs and books: a flagged one is stopped, or a placed sign blanked. */
    @Test
    void commandsSignsAndBooksAreScreened() throws Exception {
        // A warn rung at 500 points is out of reach, so these lines are only screened and never
        // punished.
        Files.writeString(Arbiter.data(dir).resolve("punishments.yml"), "chat:\n  ladder:\n    - {at: 500, action: warn}\n");
        try (Console c = Arbiter.start(dir, "mode", "enforce")) {
            c.line("perm Staff arbiter.notify");
            c.line("join Staff 203.0.113.1");
            c.line("join Bob 203.0.113.3");
            c.mark();
            c.line("run Bob /msg Staff you dumbass");
            c.line("run Bob /me dumbass");
            assertNull(c.await("issued server command", Duration.ZERO), "flagged commands are stopped");
            expect(c, "\\[Staff\\] .*Bob was flagged for Word in command", "\\[Staff\\] .*▸ you dumbass", "\\[Staff\\] .*▸ dumbass$");

            // A bar separates the sign's lines.
            c.line("sign Bob kill|yourself");
            expect(c, "\\[Staff\\] .*Bob was flagged for Word in sign", "\\[Staff\\] .*on a sign at world");
            assertNull(c.await("reads: kill", Duration.ZERO), "the flagged sign is never placed");
            // This sign is placed first and then blanked to four empty lines, as the reads line
            // with only bars shows.
            c.line("sign Bob i know|where you|live");
            expect(c, "reads: i know\\|where you\\|live", "reads: \\|\\|\\|$");
            c.mark();
            // The sign's back side is screened and blanked the same way.
            c.line("signback Bob i know|where you|live");
            expect(c, "back: i know\\|where you\\|live", "reads: \\|\\|\\|$");

            c.line("book Bob a story|you dumbass");
            expect(c, "\\[Staff\\] .*Bob was flagged for Word in book");
        }
    }

    /** The command provider runs the punishments.yml templates from the console. */
    @Test
    void commandTemplatesRunFromTheConsole() throws Exception {
        // With the command provider, each rung runs its template as a console command, with the
        // player's name filled in.
        Files.writeString(Arbiter.data(dir).resolve("punishments.yml"),
                "provider: command\ncommands:\n  warn: \"warn {player}\"\n  mute: \"tempmute {player} {duration}\"\n");
        try (Console c = Arbiter.start(dir, "mode", "enforce")) {
            c.line("join Bob 203.0.113.3");
            c.line("chat Bob you dumbass");
            expect(c, "\\[console\\] .*warn Bob");
            c.line("chat Bob you dumbass");
            // The mute template's duration placeholder is written as 10m.
            expect(c, "\\[console\\] .*tempmute Bob 10m");
        }
    }

    /**
     * A mute and a ban hold every account seen on the address; a ban on the server's own list is
     * read too, and the banned are refused at login with the ban screen.
     */
    @Test
    void punishmentsHoldTheWholeAddress() throws Exception {
        try (Console c = Arbiter.start(dir, "mode", "enforce")) {
            c.line("join Bob 203.0.113.3");
            c.line("chat Bob you dumbass");
            c.line("chat Bob you dumbass");
            expect(c, "\\[Bob\\] .*You have been muted");
            // Bobby has never been muted but shares Bob's address, so the mute holds him too.
            c.line("join Bobby 203.0.113.3");
            c.line("chat Bobby hi");
            expect(c, "\\[Bobby\\] .*You are muted");

            c.line("join Eve 203.0.113.6");
            c.line("quit Eve");
            // The ban is added by name to the server's own list, after Eve has left.
            Bukkit.getBanList(BanList.Type.NAME).addBan("Eve", "griefing", null, "console");
            Thread.sleep(5100); // what other ban lists say of an address is cached for 5 s
            c.line("join Evie 203.0.113.6");
            // Evie is refused on the strength of Eve's ban, which shares her address, and the
            // ban's reason is shown capitalised.
            expect(c, "\\[Evie kicked\\] You are banned from this server", "\\[Evie kicked\\] Reason: Griefing");
            c.line("join Eve 203.0.113.6");
            // Eve herself is refused with the plug-in's own ban screen.
            expect(c, "\\[Eve kicked\\] Arbiter by Example Studio");
        }
    }

    /** A punishment goes to the Discord webhook for a rung switched on, and not for one left off. */
    @Test
    void discordGetsTheRungsSwitchedOn() throws Exception {
        // The webhook server adds posts from its own threads, hence a thread-safe list.
        List<String> posts = new CopyOnWriteArrayList<>();
        HttpServer hook = Access.webhook(posts);
        try (Console c = Arbiter.start(dir, "mode", "enforce", "discord.notify.warn", true,
                "discord.webhook-url", "http://127.0.0.1:" + hook.getAddress().getPort() + "/hook")) {
            c.line("join Bob 203.0.113.3");
            c.line("chat Bob you dumbass");
            c.line("chat Bob you dumbass");
            expect(c, "\\[Bob\\] .*You have been muted");
            // This gives any mute post time to arrive before the server is closed.
            Thread.sleep(1000);
        } finally {
            hook.stop(0);
        }
        // The mute is not posted because only the warn rung's notice is switched on.
        assertEquals(1, posts.size(), "only the warning is posted: " + posts);
        assertTrue(posts.get(0).contains("Bob") && posts.get(0).contains("WARN"), posts.get(0));
    }

    /** The SERVER prefix goes onto messages.yml once; an operator who takes it off again keeps it off. */
    @Test
    void messagesGetThePrefixOnce() throws Exception {
        Path messages = Arbiter.data(dir).resolve("messages.yml");
        // The file holds two messages with no prefix, so the first start has to add it.
        Files.writeString(messages, "mute:\n  blocked: \"&cYou are muted.\"\npunishment:\n  warn: \"&cWarning\"\n");
        Arbiter.start(dir).close();
        assertTrue(Files.readString(messages).contains("blocked: '&e&lSERVER &8» &cYou are muted.'"), Files.readString(messages));
        // With the prefix removed again, a second start leaves the file byte for byte unchanged.
        Files.writeString(messages, "mute:\n  blocked: \"&cYou are muted.\"\n");
        Arbiter.start(dir).close();
        assertEquals("mute:\n  blocked: \"&cYou are muted.\"\n", Files.readString(messages));
    }

    /**
     * Each row becomes name and message, plus " true" when the third column is 1.
     */
    private List<String> rows(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection db = DriverManager.getConnection(Access.sqlite(dir));
             ResultSet rs = db.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                rows.add(rs.getString(1) + " " + rs.getString(2) + (rs.getInt(3) == 1 ? " true" : ""));
            }
        }
        return rows;
    }
}
