package dev.arbiter.store;

import static org.junit.jupiter.api.Assertions.assertNotNull;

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
        try (Console console = Servers.start(dir)) {
            console.line("perm Mod arbiter.alts");
            console.line("join Mod 9.9.9.9");
            console.line("op Admin");
            console.line("join Admin 1.1.1.1");
            console.line("join Steve 8.8.8.8");
            console.line("quit Steve");
            console.line("join Alex 8.8.8.8");
            assertNotNull(console.await("\\[Mod\\] .*Alex shares 8\\.8\\.\\*\\.\\* with 1 other account\\(s\\): Steve", Servers.WAIT));

            console.mark();
            console.line("run Admin /arbiter alts Alex");
            assertNotNull(console.await("\\[Admin\\] .*Alex on 8\\.8\\.8\\.8:", Servers.WAIT));
            assertNotNull(console.await("\\[Admin\\] +▸ Steve \\(8\\.8\\.8\\.8\\)", Servers.WAIT));
        }
    }
}
