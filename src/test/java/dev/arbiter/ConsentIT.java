package dev.arbiter;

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
        StandIn.install(dir);
        try (Console console = Console.start(dir)) {
            StandIn.expect(console, "Arbiter is not running: its terms have not been accepted");
            StandIn.expect(console, "/arbiter consent accept");
            assertFalse(Files.exists(dir.resolve("plugins/Arbiter/arbiter.db")));
            console.line("join Bob");
            console.line("run Bob /arbiter consent accept");
            StandIn.expect(console, "\\[Bob\\] +An operator has to accept its terms");
            console.line("arbiter panel");
            StandIn.expect(console, "\\[console\\] +Or type /arbiter consent accept");
            console.line("arbiter consent accept");
            StandIn.expect(console, "Terms accepted");
            StandIn.expect(console, "Arbiter is running\\.");
        }
        Platform platform = Platform.start(0);
        StandIn.configure(dir, "central.url", platform.url());
        try (Console console = Console.start(dir)) {
            StandIn.expect(console, "Enabled — v");
            console.line("join Steve");
            String token = StandIn.owner(console, platform, "Steve");
            assertEquals(200, StandIn.panel(dir, "POST", "/api/reset", token).statusCode());
        } finally {
            platform.stop();
        }
        StandIn.configure(dir, "metrics.enabled", false, "inference.onnx.auto-download", false);
        try (Console console = Console.start(dir)) {
            StandIn.expect(console, "Enabled — v");
            console.line("arbiter consent");
            StandIn.expect(console, "terms were accepted by CONSOLE on " + LocalDate.now());
        }
    }
}
