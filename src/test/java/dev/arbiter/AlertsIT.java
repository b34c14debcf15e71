/*
 * Checks that a staff member's choice to turn anticheat alerts off survives a restart of the
 * plug-in. The first run turns alerts off and waits until the alerts file holds the player's UUID.
 * The second run starts on the same directory and expects the bare command to report alerts on.
 */
package dev.arbiter;


import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Console;

/** A staff member's own anticheat alert switch. */
class AlertsIT {
    @TempDir
    Path dir;

    @Test
    void switchedOffAlertsStayOffAcrossARestart() throws Exception {
        // The UUID a server in offline mode gives the name "Mod", from "OfflinePlayer:" and the
        // name.
        String mod = UUID.nameUUIDFromBytes("OfflinePlayer:Mod".getBytes()).toString();
        Path saved = dir.resolve("plugins/Arbiter/anticheat-alerts.txt");
        try (Console console = Arbiter.start(dir)) {
            console.line("perm Mod arbiter.anticheat.alerts");
            console.line("join Mod 9.9.9.9");
            console.line("run Mod /arbiter alerts off");
            Arbiter.expect(console, "\\[Mod\\] .*Anticheat alerts off\\.");
            // Waits up to 50 × 100 ms, or 5 seconds, for the file to name Mod before the first run
            // closes.
            for (int i = 0; i < 50 && !(Files.exists(saved) && Files.readString(saved).contains(mod)); i++) {
                Thread.sleep(100);
            }
        }
        try (Console console = Arbiter.start(dir)) {
            console.line("perm Mod arbiter.anticheat.alerts");
            console.line("join Mod 9.9.9.9");
            console.line("run Mod /arbiter alerts");
            // Expecting "on" from the bare command shows that the saved off state was loaded and
            // then switched.
            Arbiter.expect(console, "\\[Mod\\] .*Anticheat alerts on\\.");
        }
    }
}
