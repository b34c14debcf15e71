package dev.arbiter;

import static dev.arbiter.Arbiter.expect;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.configuration.file.YamlConfiguration;
import standin.Console;
import standin.Platform;

/** Panel accounts on the platform stand-in, linked to a server as players do it. */
final class Accounts {
    private static final Pattern CODE = Pattern.compile("\\[\\w+\\] +([A-Z2-9]{4}-[A-Z2-9]{4})$");

    private Accounts() {}

    /** The code /arbiter link gives the online player. */
    static String code(Console console, String player) throws InterruptedException {
        console.line("run " + player + " /arbiter link");
        Matcher code = CODE.matcher(String.valueOf(console.await("\\[" + player + "\\] +[A-Z2-9]{4}-[A-Z2-9]{4}$",
                Duration.ofSeconds(15))));
        assertNotNull(code.find() ? code.group(1) : null, "a link code");
        return code.group(1);
    }

    /** Links a new account to the operator's player, who then claims the panel; a fresh token of it. */
    static String owner(Console console, Platform platform, String player) throws InterruptedException {
        console.line("op " + player);
        String email = player + "@example.com";
        platform.addUser(email, "secret");
        assertNotNull(platform.redeem(platform.signIn(email, "secret"), code(console, player)));
        console.line("run " + player + " /arbiter owner");
        expect(console, "You now own this server's panel");
        return platform.signIn(email, "secret");
    }

    /** A web panel call as the token's user. */
    static HttpResponse<String> panel(Path dir, String method, String path, String token) throws Exception {
        int port = YamlConfiguration.loadConfiguration(Arbiter.data(dir).resolve("config.yml").toFile()).getInt("web.port", 0);
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .header("Authorization", "Bearer " + token).method(method, HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofString());
    }
}
