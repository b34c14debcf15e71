/*
 * Sends chat lines through the plugin with its shipped config files and reads the console for the
 * outcome. The first test covers what monitor mode would flag. The second covers what enforce mode
 * does after rules.yml and punishments.yml are edited on disk and reloaded. The third covers how
 * address mutes group IPv6 joins by /64 and leave an ignored IPv4 range alone. Before sending,
 * each check marks the console so that expect and await read only newer output.
 */
package dev.arbiter;

import static dev.arbiter.Arbiter.expect;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Console;

/** The rules the shipped filters.yml, rules.yml and punishments.yml set, and the address rules punishments rest on. */
class RulesIT {
    @TempDir
    Path dir;

    /** A banned phrase is caught through lookalike, art, hidden and wide letters; a longer word holding one is not. */
    @Test
    void disguisedPhrasesAreCaughtAndLongerWordsAreNot() throws Exception {
        try (Console c = Arbiter.start(dir)) {
            c.line("join Bob 203.0.113.3");
            // Each key is a chat line and its value is the category the monitor flag must name.
            // The first seven write the same banned phrase with lookalike scripts, small capitals,
            // full-width letters, a zero-width space, symbol art and ß.
            for (Map.Entry<String, String> line : Map.of("ԁumbаѕѕ", "word", "dυmβαss", "word", "ᴅᴜᴍʙᴀꜱꜱ", "word",
                    "ｄｕｍｂａｓｓ", "word", "dumb\u200bass", "word", "du|\\/|bass", "word", "dumbaß", "word",
                    "phuck", "toxicity", "visit play·example·net", "advertising",
                    "selling hacked client, dm me, not bannable", "cheating").entrySet()) {
                c.mark();
                c.line("chat Bob " + line.getKey());
                expect(c, "Bob: would flag \\(monitor\\) " + line.getValue());
            }
            // Each of these holds a listed word inside a longer word or a longer phrase, and none
            // may raise a flag. await with Duration.ZERO gives null when no flag line has
            // appeared.
            for (String line : List.of("my document", "I live in Scunthorpe", "does aimbot work with free cam",
                    "does aimbot work with free-cam")) {
                c.mark();
                c.line("chat Bob " + line);
                // The failure message is the chat line that was wrongly flagged.
                assertNull(c.await("would flag", Duration.ZERO), line);
            }
        }
    }

    /**
     * A score under its rule's threshold passes and one over it is only noticed below the ladder; an
     * instant mute acts below the ladder, as a warning first; a rule may not ban.
     */
    @Test
    void thresholdsAndInstantActions() throws Exception {
        try (Console c = Arbiter.start(dir, "mode", "enforce")) {
            Path rules = Arbiter.data(dir).resolve("rules.yml");
            // Replaces the first NONE after the advertising key with MUTE and the first after
            // toxicity with BAN, setting their instant actions.
            Files.writeString(rules, Files.readString(rules).replaceFirst("(advertising:.*)NONE", "$1MUTE")
                    .replaceFirst("(toxicity:.*)NONE", "$1BAN"));
            Path punishments = Arbiter.data(dir).resolve("punishments.yml");
            // Misspells the mute and ban ladder actions, so after the reload those rungs read as
            // NONE, at 40.0 on the chat ladder and 25.0 on the anticheat ladder.
            Files.writeString(punishments, Files.readString(punishments).replace("action: mute}", "action: mutee}")
                    .replace("action: ban}", "action: bann}"));
            c.line("arbiter reload");
            expect(c, "toxicity: instant BAN is not something chat issues", "chat.ladder: the rung at 40.0 asks for NONE",
                    "anticheat.ladder: the rung at 25.0 asks for NONE");
            c.line("join Bob 203.0.113.3");
            c.line("join Carl 203.0.113.4");
            // A single mild insult stays under the threshold, so the other player sees it
            // unchanged.
            c.line("chat Bob you are stupid");
            expect(c, "\\[Carl\\] <Bob> you are stupid");
            // A stronger line passes the threshold but acts below the ladder, as a flag notice
            // only.
            c.line("chat Bob stupid idiot, shut up");
            expect(c, "\\[Bob\\] .*Your message was flagged for Toxicity");
            Locale locale = Locale.getDefault();
            Locale.setDefault(Locale.forLanguageTag("tr-TR"));
            try {
                c.mark();
                c.line("chat Bob SHUT UP, IDIOT");
                expect(c, "\\[Bob\\] .*Warning: you were flagged for Toxicity");
            } finally {
                Locale.setDefault(locale);
            }

            // The first advert draws a warning. The invite link then triggers the instant MUTE set
            // above, reported as 10 minutes.
            c.line("chat Carl come to play.example.net");
            expect(c, "\\[Carl\\] .*Warning: you were flagged for Advertising");
            c.line("chat Carl join discord.gg/abcd");
            expect(c, "Carl: applied mute advertising \\[instant\\]", "\\[Carl\\] .*You have been muted for Advertising",
                    "\\[Carl\\] Duration: 10 minutes");
        }
    }

    /** An IPv6 mute holds the whole /64 and no further; an address in alts.ignored-ips is never punished. */
    @Test
    void addressPunishmentsKeyTheNetwork() throws Exception {
        try (Console c = Arbiter.start(dir, "mode", "enforce", "alts.ignored-ips", List.of("198.51.100.0/24"))) {
            // The first two share a /64, and the third differs only in the fourth group. The last
            // two share one address inside the ignored /24.
            for (String join : List.of("Bob 2001:db8:1:2::a", "Bobby 2001:db8:1:2::b", "Carl 2001:db8:1:3::a",
                    "Dan 198.51.100.7", "Eve 198.51.100.7")) {
                c.line("join " + join);
            }
            // Two flagged lines are sent before the mute is expected.
            c.line("chat Bob you dumbass");
            c.line("chat Bob you dumbass");
            expect(c, "\\[Bob\\] .*You have been muted");
            c.line("chat Bobby hi");
            c.line("chat Carl hello");
            // The player on the same /64 is muted too, while the one on the neighbouring /64 still
            // reaches Bob.
            expect(c, "\\[Bobby\\] .*You are muted", "\\[Bob\\] <Carl> hello");

            c.line("chat Dan you dumbass");
            c.line("chat Dan you dumbass");
            // The address is in alts.ignored-ips, so the mute is refused, and Eve on the same
            // address still chats freely.
            expect(c, "Cannot mute Dan: no usable address on record");
            c.line("chat Eve hi there");
            expect(c, "\\[Carl\\] <Eve> hi there");
        }
    }
}
