/*
 * Checks that the plug-in stays idle until an operator accepts its terms, and that the acceptance
 * survives restarts and a panel reset. The folder is prepared without accepting, so the first
 * start only prints the consent prompt, and a non-operator's accept is refused. A later start
 * links an account through a local platform so the panel owner can call /api/reset. A final start
 * still reports who accepted and when.
 */
package dev.arbiter;

import static dev.arbiter.Arbiter.expect;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Console;
import standin.Platform;

/** Job 1: nothing runs until an operator accepts the terms, and the answer lasts. */
class ConsentIT {
    @Test
    void onlyAnOperatorStartsArbiterAndTheAnswerOutlivesRestartsAndAReset(@TempDir Path dir) throws Exception {
        // prepare alone writes the jar and the settings but does not type the accept command that
        // Arbiter.start would.
        Arbiter.prepare(dir);
        try (Console console = Console.start(dir)) {
            expect(console, "Arbiter is not running: its terms have not been accepted", "/arbiter consent accept");
            assertFalse(Files.exists(dir.resolve("plugins/Arbiter/arbiter.db")), "nothing started");
            console.line("join Bob");
            console.line("run Bob /arbiter consent accept");
            // Bob is not an operator, so his accept is refused.
            expect(console, "\\[Bob\\] +An operator has to accept its terms");
            console.line("arbiter panel");
            expect(console, "\\[console\\] +Or type /arbiter consent accept");
            console.line("arbiter consent accept");
            expect(console, "Terms accepted", "Arbiter is running\\.");
        }
        Platform platform = Platform.start(0);
        Arbiter.set(dir, "central.url", platform.url());
        try (Console console = Console.start(dir)) {
            expect(console, "Enabled — v");
            console.line("join Steve");
            String token = Access.account(platform);
            Access.link(console, platform, "Steve", token);
            // Becoming owner is what lets this token call the reset endpoint.
            console.line("run Steve /arbiter owner");
            expect(console, "You now own this server's panel");
            assertEquals("{\"message\":\"\"}", Access.post(dir, "/api/reset", token));
        } finally {
            platform.stop();
        }
        // The reset brought back the shipped settings; keep this run off the network again.
        Arbiter.set(dir, "metrics.enabled", false, "inference.onnx.auto-download", false, "ai-review.enabled", false);
        try (Console console = Console.start(dir)) {
            expect(console, "Enabled — v");
            console.line("arbiter consent");
            // The console's acceptance dated today is still on record after the reset.
            expect(console, "terms were accepted by CONSOLE on " + LocalDate.now());
        }
    }
}
