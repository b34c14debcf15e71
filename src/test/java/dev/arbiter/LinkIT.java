package dev.arbiter;

import static dev.arbiter.Arbiter.expect;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Console;
import standin.Platform;

/** Job 2: /arbiter link and /arbiter owner against the platform. */
class LinkIT {
    @Test
    void aLinkCodeOpensThePanelAndOwnerOpensItAll(@TempDir Path dir) throws Exception {
        Platform platform = Platform.start(0);
        try (Console console = Arbiter.start(dir, "central.url", platform.url())) {
            console.line("join Steve");
            console.line("op Steve");
            platform.addUser("steve@example.com", "secret");
            String token = platform.signIn("steve@example.com", "secret");
            assertEquals(401, Accounts.panel(dir, "GET", "/api/me", token).statusCode());

            String code = Accounts.code(console, "Steve");
            expect(console, "The code can be used once and expires in 10 minutes");
            assertNotNull(platform.redeem(token, code));
            assertNull(platform.redeem(token, code), "the code is spent");
            String linked = Accounts.panel(dir, "GET", "/api/me", token).body();
            assertTrue(linked.contains("punish") && !linked.contains("settings"), linked);

            console.line("run Steve /arbiter owner");
            expect(console, "You now own this server's panel");
            String owner = Accounts.panel(dir, "GET", "/api/me", platform.signIn("steve@example.com", "secret")).body();
            assertTrue(owner.contains("settings"), owner);

            platform.stop();
            console.line("run Steve /arbiter link");
            expect(console, "Could not reach the Arbiter account service");
            console.line("run Steve /arbiter owner");
            expect(console, "No linked account was found for you");
        }
    }
}
