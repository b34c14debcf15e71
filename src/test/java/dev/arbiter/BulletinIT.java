/*
 * Checks the periodic ban bulletin against audit rows written straight into the database. A first
 * start creates the tables and closes. Four ban rows are inserted, and after a restart only the
 * holder of arbiter.bulletin should hear the count of hacking bans within the seven-day look-back.
 */
package dev.arbiter;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.time.Duration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Console;

/** Job 5: the ban bulletin counts recent cheater bans, here only for arbiter.bulletin holders. */
class BulletinIT {
    @Test
    void holdersHearHowManyCheatersWereBanned(@TempDir Path dir) throws Exception {
        // Broadcast is off, so the bulletin reaches only permission holders; the one-minute
        // interval keeps the wait short.
        Arbiter.start(dir, "bulletin.broadcast", false, "bulletin.interval-minutes", 1, "bulletin.lookback-days", 7).close();
        long now = System.currentTimeMillis();
        try (Connection db = DriverManager.getConnection(Access.sqlite(dir));
             PreparedStatement ban = db.prepareStatement("INSERT INTO arbiter_audit (uuid, name, message, action,"
                     + " duration, score, total, category, ts) VALUES ('u', 'Cheater', '', ?, 0, 1, 1, ?, ?)")) {
            // Two count; a chat ban and one older than the look-back do not.
            for (Object[] row : new Object[][] {{"BAN", "hacking", now}, {"TEMPBAN", "hacking", now},
                    {"BAN", "toxicity", now}, {"BAN", "hacking", now - 8 * 86_400_000L}}) {
                ban.setString(1, (String) row[0]);
                ban.setString(2, (String) row[1]);
                ban.setLong(3, (Long) row[2]);
                ban.executeUpdate();
            }
        }
        try (Console console = Console.start(dir)) {
            console.line("join Alice");
            console.line("perm Alice arbiter.bulletin");
            console.line("join Bob");
            // Up to 90 s is allowed because the bulletin runs on a one-minute interval.
            assertNotNull(console.await("\\[Alice\\] BANNED » 2 cheaters banned in the last 7 days", Duration.ofSeconds(90)));
            // Bob lacks the permission, so two quiet seconds are expected.
            assertNull(console.await("\\[Bob\\].*cheaters banned", Duration.ofSeconds(2)));
        }
    }
}
