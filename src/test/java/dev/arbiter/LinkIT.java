/*
 * Drives one server through the account-link flow against a local Platform. A signed-in platform
 * user is refused by the panel until the in-game link code is redeemed. After linking, the user
 * gets the linked grants, and after claiming ownership also gets settings. Once the platform is
 * stopped, the commands report failure. Access.link performs the linking, and me() reads the
 * panel's /api/me with a bearer token.
 */
package dev.arbiter;

import static dev.arbiter.Arbiter.expect;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Console;
import standin.Platform;

/** Job 2: /arbiter link and /arbiter owner against the platform. */
class LinkIT {
    @TempDir
    Path dir;

    @Test
    void aLinkCodeOpensThePanelAndOwnerOpensItAll() throws Exception {
        // central.url is set to this Platform's url(), so the plugin's account service talks to
        // it; the platform is stopped by hand further down instead of in a finally.
        Platform platform = Platform.start(0);
        try (Console console = Arbiter.start(dir, "central.url", platform.url())) {
            console.line("join Steve");
            platform.addUser("steve@example.com", "secret");
            String token = platform.signIn("steve@example.com", "secret");
            // Before linking, the panel answers the platform's own valid token with 401.
            assertEquals(401, me(token).statusCode());

            Access.link(console, platform, "Steve", token);
            expect(console, "The code can be used once and expires in 10 minutes");
            String linked = me(token).body();
            // A linked player who is not the owner gets punish among the grants but not settings.
            assertTrue(linked.contains("punish") && !linked.contains("settings"), linked);

            console.line("run Steve /arbiter owner");
            expect(console, "You now own this server's panel");
            // A new sign-in: the panel holds a token's grants for a minute.
            String owner = me(platform.signIn("steve@example.com", "secret")).body();
            assertTrue(owner.contains("settings"), owner);

            // With the platform gone, link reports it unreachable and owner finds no linked
            // account for the player.
            platform.stop();
            console.line("run Steve /arbiter link");
            expect(console, "Could not reach the Arbiter account service");
            console.line("run Steve /arbiter owner");
            expect(console, "No linked account was found for you");
        }
    }

    /**
     * Returns the whole response, not just the body, so callers can check either the status or the
     * grants.
     */
    private HttpResponse<String> me(String token) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(Access.panelUrl(dir) + "/api/me"))
                .header("Authorization", "Bearer " + token).build(), HttpResponse.BodyHandlers.ofString());
    }
}
