/*
 * Writes tiny country range files and one userdata file before the plugin starts, then switches on
 * the userdata import. It then reads arbiter_player_net in SQLite twice: once for the imported
 * player and once for a live join. The ranges place each test address in a country, and the
 * continent column is checked with it.
 */
package dev.arbiter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Console;

/** Logins recorded with their country from the DB-IP files in geo/, and Essentials' players imported. */
class LoginLedgerIT {
    @TempDir
    Path dir;

    @Test
    void loginsAndEssentialsPlayersArePlacedByCountry() throws Exception {
        Path geo = Files.createDirectories(dir.resolve("plugins/Arbiter/geo"));
        // Each row is start,end,country. The first test address falls in the first range (AU,
        // expected continent OC) and the join's address in the second (US, continent AM).
        Files.writeString(geo.resolve("dbip-country-ipv4.csv"), "1.1.1.0,1.1.1.255,AU\n8.8.8.0,8.8.8.255,US\n");
        Files.writeString(geo.resolve("dbip-country-ipv6.csv"), "2a00::,2a00:ffff:ffff:ffff:ffff:ffff:ffff:ffff,DE\n");
        Path userdata = Files.createDirectories(dir.resolve("plugins/Essentials/userdata"));
        // The file name is the player's UUID. The body gives the last account name, the last IP
        // and a login timestamp in milliseconds.
        Files.writeString(userdata.resolve("0f0f0f0f-0000-4000-8000-000000000001.yml"),
                "lastAccountName: Notch\nipAddress: 1.1.1.1\ntimestamps:\n  login: 1700000000000\n");
        try (Console console = Arbiter.start(dir, "tracking.import.essentials", true)) {
            // The import runs once the map has loaded, so Steve's login finds it loaded.
            String db = Access.sqlite(dir);
            assertEquals(List.of("1.1.1.1", "AU", "OC"),
                    Access.row(db, "SELECT ip, country, continent FROM arbiter_player_net WHERE name = 'Notch'"));
            // The join line carries the address as its third word; it lies inside the second IPv4
            // range above.
            console.line("join Steve 8.8.8.8");
            assertEquals(List.of("8.8.8.8", "US", "AM"),
                    Access.row(db, "SELECT ip, country, continent FROM arbiter_player_net WHERE name = 'Steve'"));
        }
    }
}
