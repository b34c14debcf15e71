package dev.arbiter;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.configuration.file.YamlConfiguration;
import standin.Console;
import standin.Platform;

/** A stand-in server folder holding the built plug-in, and the steps several tests share. */
final class StandIn {
    static final Duration WAIT = Duration.ofSeconds(30);

    private StandIn() {
    }

    /** Puts the jar in the folder's plugins, with a quiet config.yml (panel on a free loopback port, no downloads) and the given keys. */
    static Path install(Path dir, Object... settings) throws IOException {
        Path jar = Path.of(System.getProperty("arbiter.jar"));
        Path installed = Files.createDirectories(dir.resolve("plugins")).resolve(jar.getFileName());
        Files.copy(jar, installed, REPLACE_EXISTING);
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        configure(dir, "web.host", "127.0.0.1", "web.port", port, "tracking.auto-download", false,
                "inference.onnx.auto-download", false, "metrics.enabled", false);
        configure(dir, settings);
        return installed;
    }

    /** Sets config.yml keys: path, value, path, value… */
    static void configure(Path dir, Object... settings) throws IOException {
        File file = dir.resolve("plugins/Arbiter/config.yml").toFile();
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        for (int i = 0; i < settings.length; i += 2) {
            config.set((String) settings[i], settings[i + 1]);
        }
        config.save(file);
    }

    /** Starts the server and accepts the terms from its console. */
    static Console startAccepted(Path dir) throws Exception {
        Console console = Console.start(dir);
        console.line("arbiter consent accept");
        expect(console, "Arbiter is running\\.");
        return console;
    }

    static String expect(Console console, String regex) throws InterruptedException {
        String line = console.await(regex, WAIT);
        assertNotNull(line, "no output matching " + regex);
        return line;
    }

    /** The first group of the pattern in the next matching output line. */
    static String find(Console console, String regex) throws InterruptedException {
        Matcher m = Pattern.compile(regex).matcher(expect(console, regex));
        m.find();
        return m.group(1);
    }

    /** Polls until the supplier gives non-null. */
    static <T> T eventually(Supplier<T> value) throws InterruptedException {
        for (long end = System.nanoTime() + WAIT.toNanos(); System.nanoTime() < end; Thread.sleep(100)) {
            T got = value.get();
            if (got != null) {
                return got;
            }
        }
        throw new AssertionError("nothing came within " + WAIT);
    }

    /** Links the online player's account with /arbiter link on the platform and claims the panel for it; a fresh token of that account. */
    static String owner(Console console, Platform platform, String player) throws InterruptedException {
        console.line("op " + player);
        console.line("run " + player + " /arbiter link");
        String code = find(console, "\\[" + player + "\\] +([A-Z2-9]{4}-[A-Z2-9]{4})");
        platform.addUser(player + "@example.com", "secret");
        assertNotNull(platform.redeem(platform.signIn(player + "@example.com", "secret"), code));
        console.line("run " + player + " /arbiter owner");
        expect(console, "You now own this server's panel");
        return platform.signIn(player + "@example.com", "secret");
    }

    /** A web panel call as the token's user. */
    static HttpResponse<String> panel(Path dir, String method, String path, String token) throws Exception {
        int port = YamlConfiguration.loadConfiguration(dir.resolve("plugins/Arbiter/config.yml").toFile()).getInt("web.port", 0);
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("Authorization", "Bearer " + token).method(method, HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofString());
    }
}
