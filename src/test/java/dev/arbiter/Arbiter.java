package dev.arbiter;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import org.bukkit.configuration.file.YamlConfiguration;
import standin.Console;

/** The built plug-in in a stand-in server on a folder, with its terms accepted at the console. */
final class Arbiter {
    private Arbiter() {}

    /** The plug-in's data folder in the server folder. */
    static Path data(Path dir) throws Exception {
        return Files.createDirectories(dir.resolve("plugins/Arbiter"));
    }

    /** {@link #open}, then waits until the plug-in has started. */
    static Console start(Path dir, Object... settings) throws Exception {
        Console console = open(dir, settings);
        expect(console, "Enabled — v");
        return console;
    }

    /** {@link #prepare}s the folder, starts the server and accepts the terms. */
    static Console open(Path dir, Object... settings) throws Exception {
        prepare(dir, settings);
        Console console = Console.start(dir);
        console.line("arbiter consent accept");
        return console;
    }

    /**
     * Puts the plug-in jar in the server folder and writes the settings (key, value, ...) into
     * config.yml, with nothing reaching past this machine.
     */
    static void prepare(Path dir, Object... settings) throws Exception {
        Path jar = Path.of(System.getProperty("arbiter.jar"));
        Files.copy(jar, data(dir).resolveSibling(jar.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
        set(dir, "web.host", "127.0.0.1", "web.port", freePort(), "central.url", "http://127.0.0.1:" + freePort(),
                "metrics.enabled", false, "tracking.auto-download", false, "inference.onnx.auto-download", false,
                "ai-review.enabled", false);
        set(dir, settings);
    }

    /** Sets keys in config.yml, as an operator edits it. */
    static void set(Path dir, Object... settings) throws Exception {
        File file = data(dir).resolve("config.yml").toFile();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        for (int i = 0; i < settings.length; i += 2) {
            config.set((String) settings[i], settings[i + 1]);
        }
        config.save(file);
    }

    /** Waits until a line matching each pattern has been printed since the mark, in any order. */
    static void expect(Console console, String... patterns) throws InterruptedException {
        List<String> left = new ArrayList<>(List.of(patterns));
        while (!left.isEmpty()) {
            String line = console.await(String.join("|", left), Duration.ofSeconds(15));
            assertNotNull(line, "nothing printed matching " + left);
            left.removeIf(p -> Pattern.compile(p).matcher(line).find());
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
