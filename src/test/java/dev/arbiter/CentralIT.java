/*
 * Runs the plug-in against a local platform server to check both directions of its link. Periodic
 * reports carrying live stats and chat lines are posted to the platform under the instance id
 * written in the data folder. Requests queued on the platform are polled, run against the panel's
 * API, and their answers are returned. A linked account's token gets 200 and a bad token gets 401.
 */
package dev.arbiter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Console;
import standin.Platform;

/** Job 3: live stats and chat reach the platform; its queued requests run through the panel. */
class CentralIT {
    @Test
    void reportsArriveAndQueuedRequestsAreAnswered(@TempDir Path dir) throws Exception {
        Platform platform = Platform.start(0);
        // One-second report and poll intervals keep the eventually loops short.
        try (Console console = Arbiter.start(dir, "central.url", platform.url(), "central.interval-seconds", 1,
                "central.command-poll-seconds", 1)) {
            // The first start writes this id, and the platform files reports and requests under
            // it.
            String instance = Files.readString(Arbiter.data(dir).resolve("instance-id"));
            console.line("join Steve");
            console.line("chat Steve hello there");
            JsonObject report = eventually(() -> platform.reports(instance).stream()
                    .filter(r -> r.toString().contains("hello there")).findFirst().orElse(null));
            // Only Steve is online, and the default mode is reported as monitor.
            assertEquals(1, report.get("p_online").getAsInt());
            assertEquals("monitor", report.get("p_mode").getAsString());

            // Linking Steve to the account's token makes the token valid for queued panel
            // requests.
            String token = Access.account(platform);
            Access.link(console, platform, "Steve", token);
            // queue returns an id that answer later looks up; answer gives null until the plug-in
            // has replied.
            long chat = platform.queue(instance, "GET", "/api/chat?limit=10", "", token);
            long stranger = platform.queue(instance, "GET", "/api/chat?limit=10", "", "not-a-token");
            Platform.Answer answer = eventually(() -> platform.answer(chat));
            assertEquals(200, answer.status());
            assertTrue(new String(answer.body(), StandardCharsets.UTF_8).contains("hello there"));
            assertEquals(401, eventually(() -> platform.answer(stranger)).status());
        } finally {
            platform.stop();
        }
    }

    /**
     * Retries every 100 ms up to 200 times (20 s in all) until the supplier gives a non-null
     * value.
     */
    private static <T> T eventually(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 200; i++, Thread.sleep(100)) {
            T got = value.get();
            if (got != null) {
                return got;
            }
        }
        throw new AssertionError("nothing came within 20 s");
    }
}
