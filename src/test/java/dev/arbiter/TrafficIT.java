/*
 * Starts the plugin with a 10 second traffic interval and one day of retention. It seeds a traffic
 * row and a ping row at timestamp 1000. It checks that a join and a ping produce fresh samples and
 * that both seeded rows are pruned. After the console closes, it checks that Steve's still-open
 * session was ended no earlier than the stop.
 */
package dev.arbiter;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Console;

/** Player counts, sessions and latency sampled on the traffic interval, and old samples dropped. */
class TrafficIT {
    @TempDir
    Path dir;

    @Test
    void samplesAreWrittenOnScheduleFlushedOnDisableAndPruned() throws Exception {
        String db = Access.sqlite(dir);
        long stopped;
        try (Console console = Arbiter.start(dir, "traffic.interval-seconds", 10, "traffic.retention-days", 1)) {
            // Timestamp 1000 ms is far older than one day, so pruning has to remove both rows.
            Access.sql(db, "INSERT INTO arbiter_traffic VALUES ('lobby', 1000, 3, 0, 0)",
                    "INSERT INTO arbiter_ping VALUES ('gone', 'lobby', 1000, 1, 80)");
            console.line("join Steve 8.8.8.8");
            console.line("ping Steve 42");
            // players 1 and joins 1 are the single join above; the ping of 42 gives one sample
            // totalling 42 ms.
            assertNotNull(Access.row(db, "SELECT ts FROM arbiter_traffic WHERE players = 1 AND joins = 1"));
            assertNotNull(Access.row(db, "SELECT bucket FROM arbiter_ping WHERE samples = 1 AND total_ms = 42"));
            assertNotNull(Access.row(db, "SELECT 1 WHERE NOT EXISTS (SELECT 1 FROM arbiter_traffic WHERE ts = 1000)"
                    + " AND NOT EXISTS (SELECT 1 FROM arbiter_ping WHERE bucket = 1000)"));
            // Taken just before close, which disables the plugin; the session end written then
            // must be at or after it.
            stopped = System.currentTimeMillis();
        }
        // Read once the try has closed the server. Going through Number then longValue accepts
        // whichever integer type the driver returns.
        long ended = ((Number) Access.row(db, "SELECT ended FROM arbiter_sessions WHERE name = 'Steve'").get(0)).longValue();
        assertTrue(ended >= stopped, "the open session was written up to the stop");
    }
}
