/*
 * Starts two servers, lobby and survival, on the same Redis and the same Platform. It links one
 * moderator account on both. It then checks that chat on the lobby shows up in survival's panel
 * event feed, and that mute, unmute and ban posted to the lobby's panel take effect on survival.
 * until() resends a command because a message from the other server lands after an unknown delay.
 */
package dev.arbiter;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Console;
import standin.Platform;

/** Two servers of one network over the Redis on loopback that .ci/run starts. */
class NetworkSyncIT {
    /**
     * The name-based UUID an offline-mode server derives for this name, so the panel actions
     * address the same player the servers hold.
     */
    private static final String STEVE = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes()).toString();

    @Test
    void punishmentsAndChatReachTheOtherServer(@TempDir Path a, @TempDir Path b) throws Exception {
        Platform platform = Platform.start(0);
        try (Console lobby = Arbiter.start(a, "network.enabled", true, "network.messaging", "redis",
                "network.server-id", "lobby", "network.redis.host", "127.0.0.1", "central.url", platform.url());
             Console survival = Arbiter.start(b, "network.enabled", true, "network.messaging", "redis",
                "network.server-id", "survival", "network.redis.host", "127.0.0.1", "central.url", platform.url())) {
            // One platform account is linked on both servers, so the same token works against
            // either panel.
            String token = Access.account(platform);
            lobby.line("join Mod 9.9.9.9");
            Access.link(lobby, platform, "Mod", token);
            survival.line("join Mod 9.9.9.9");
            Access.link(survival, platform, "Mod", token);
            // Steve joins the lobby and leaves before joining survival, so when the actions arrive
            // he is online only on survival.
            lobby.line("join Steve 8.8.8.8");
            lobby.line("quit Steve");
            survival.line("join Steve 8.8.8.8");

            // The feed is opened on survival's panel before the lobby chat is sent, so the line
            // has to come over the live stream.
            HttpResponse<Stream<String>> feed = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                    URI.create(Access.panelUrl(b) + "/api/events?token=" + token)).build(), HttpResponse.BodyHandlers.ofLines());
            lobby.line("chat Mod hello from the lobby");
            // findFirst blocks on the line stream, so it runs on another thread and get() bounds
            // the wait by Access.WAIT; a timeout throws rather than returning null.
            assertNotNull(CompletableFuture.supplyAsync(() -> feed.body().filter(l -> l.contains("hello from the lobby"))
                    .findFirst().orElse(null)).get(Access.WAIT.toSeconds(), TimeUnit.SECONDS), "lobby chat in the survival feed");

            // Each action is posted to the lobby's panel (a) and checked on survival's console.
            Access.post(a, "/api/action?action=mute&uuid=" + STEVE + "&name=Steve&duration=600&reason=spam", token);
            assertNotNull(until(survival, "chat Steve am I muted", "\\[Steve\\] .*You are muted"));
            Access.post(a, "/api/action?action=unmute&uuid=" + STEVE + "&name=Steve&reason=appeal", token);
            assertNotNull(until(survival, "chat Steve free again", "\\[Mod\\] <Steve> free again"));
            Access.post(a, "/api/action?action=ban&uuid=" + STEVE + "&name=Steve&reason=cheating", token);
            // The ban is checked only through the kick line; no chat needs resending.
            Arbiter.expect(survival, "\\[Steve kicked\\] You are banned");
        } finally {
            platform.stop();
        }
    }

    /** Runs the line until the pattern shows in what follows it, as a message from the other server lands. */
    private static String until(Console console, String line, String regex) throws InterruptedException {
        // At most 20 tries of 500 ms each, about 10 seconds. Marking before each send limits the
        // search to output after that send. Returns null if the pattern never shows.
        String found = null;
        for (int i = 0; i < 20 && found == null; i++) {
            console.mark();
            console.line(line);
            found = console.await(regex, Duration.ofMillis(500));
        }
        return found;
    }
}
