/*
 * Drives the server through console lines to check that two accounts joining from one address are
 * linked. A non-operator holding arbiter.alts gets an alert with the address cut to its first two
 * parts. An operator who asks for the list sees it whole, even though Steve has already left.
 */
package dev.arbiter;


import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Console;

/** Accounts that share an address, told to staff and listed on request. */
class AltsIT {
    @TempDir
    Path dir;

    @Test
    void sharedAddressIsReportedMaskedUnlessTheViewerMaySeeIt() throws Exception {
        try (Console console = Arbiter.start(dir)) {
            console.line("perm Mod arbiter.alts");
            console.line("join Mod 9.9.9.9");
            console.line("op Admin");
            console.line("join Admin 1.1.1.1");
            console.line("join Steve 8.8.8.8");
            console.line("quit Steve");
            console.line("join Alex 8.8.8.8");
            Arbiter.expect(console, "\\[Mod\\] .*Alex shares 8\\.8\\.\\*\\.\\* with 1 other account\\(s\\): Steve");

            // Later expectations match only lines printed after this mark.
            console.mark();
            console.line("run Admin /arbiter alts Alex");
            Arbiter.expect(console, "\\[Admin\\] .*Alex on 8\\.8\\.8\\.8:");
            Arbiter.expect(console, "\\[Admin\\] +▸ Steve \\(8\\.8\\.8\\.8\\)");
        }
    }
}
