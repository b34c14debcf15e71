/*
 * Generates small ONNX files with a Python script into the plugin's data folder, then starts the
 * plugin against them. One test checks that the toxicity engine goes from local to onnx->local and
 * flags chat containing the word given to the script. The other checks that a chat model whose
 * reply is a VIOLATION line mutes, alerts staff and writes exactly one audit row. write() runs the
 * script before each start.
 */
package dev.arbiter;

import static dev.arbiter.Arbiter.expect;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Console;

/** The toxicity model and the AI reviewer, on tiny ONNX models written by tiny_models.py (python3-onnx). */
class ModelsIT {
    @TempDir
    Path dir;

    /** With model/model.onnx and model/vocab.txt the engine is ONNX, falling back to local; without them, local. */
    @Test
    void toxicityModelScoresChat() throws Exception {
        // The first start has no model files yet, so the engine must read local alone.
        try (Console c = Arbiter.start(dir)) {
            expect(c, "Engine\\W+local");
        }
        // The word passed here is the one the chat below uses, and it is flagged under toxicity.
        write("toxicity", "model", "zorblax");
        try (Console c = Arbiter.start(dir)) {
            expect(c, "Engine\\W+onnx->local");
            c.line("join Bob 203.0.113.3");
            c.line("chat Bob you are a zorblax");
            expect(c, "Bob: would flag \\(monitor\\) toxicity");
        }
    }

    /** A chat model's VIOLATION line mutes the player as ai-review.action says, with audit and staff alert. */
    @Test
    void aiReviewActsOnAViolation() throws Exception {
        // The script receives the trigger word and the VIOLATION line, split into rule and reason
        // by "|", and that rule names the mute below.
        write("chat", "chat-model", "giveaway", "VIOLATION | No scams | fake giveaway");
        try (Console c = Arbiter.open(dir, "inference.provider", "local", "ai-review.enabled", true,
                "ai-review.action", "mute", "ai-review.rules", List.of("No scams"))) {
            expect(c, "Enabled — v", "AI-review model ready");
            c.line("perm Staff arbiter.notify");
            c.line("join Staff 203.0.113.1");
            c.line("join Bob 203.0.113.3");
            c.line("chat Bob hello there");
            c.line("chat Bob free diamonds at my giveaway");
            expect(c, "\\[Bob\\] .*You have been muted for No Scams", "\\[Staff\\] .*Bob was flagged for No Scams in chat \\(Ai: Mute\\)",
                    "\\[Staff\\] .*free diamonds at my giveaway");
            c.line("chat Bob hi");
            expect(c, "\\[Bob\\] .*You are muted");
        }
        // Read after the console has closed. Exactly one row must exist: the harmless first chat
        // leaves none, and the muted later chat adds none.
        List<String> audit = new ArrayList<>();
        try (Connection db = DriverManager.getConnection(Access.sqlite(dir));
             ResultSet rs = db.createStatement().executeQuery("SELECT message, action, category FROM arbiter_audit")) {
            while (rs.next()) {
                audit.add(rs.getString(1) + " | " + rs.getString(2) + " | " + rs.getString(3));
            }
        }
        assertEquals(List.of("free diamonds at my giveaway | MUTE | ai:No scams"), audit);
    }

    /**
     * args[0] picks the model kind for the script, args[1] names the folder under the data
     * directory, and the rest pass through. A non-zero exit fails the test, and inheritIO shows
     * the script's output in the test log.
     */
    private void write(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("/usr/bin/python3",
                Path.of(getClass().getResource("/tiny_models.py").toURI()).toString(), args[0],
                Arbiter.data(dir).resolve(args[1]).toString()));
        command.addAll(List.of(args).subList(2, args.length));
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }
}
