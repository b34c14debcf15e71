package dev.arbiter;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.configuration.file.YamlConfiguration;
import standin.Console;
import standin.Platform;

/** The running plug-in reached from outside: its database, and its web panel through a linked account. */
final class Access {
    static final Duration WAIT = Duration.ofSeconds(20);
    /** The MariaDB database that .ci/run makes on loopback. */
    static final String MYSQL = "jdbc:mysql://127.0.0.1:3306/arbiter?user=arbiter&password=arbiter";

    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final Pattern CODE = Pattern.compile("([A-Z2-9]{4}-[A-Z2-9]{4})$");

    private Access() {
    }

    /** A webhook receiver on loopback, started, that keeps each post's body; its URL ends in /hook. */
    static HttpServer webhook(Collection<String> posts) throws IOException {
        HttpServer hook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hook.createContext("/hook", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        hook.start();
        return hook;
    }

    static String sqlite(Path dir) {
        return "jdbc:sqlite:" + dir.resolve("plugins/Arbiter/arbiter.db");
    }

    /** The first row the query gives within the wait, as its columns' values; null when none came. */
    static List<Object> row(String url, String sql) throws Exception {
        long end = System.nanoTime() + WAIT.toNanos();
        do {
            try (Connection c = DriverManager.getConnection(url); ResultSet rs = c.createStatement().executeQuery(sql)) {
                if (rs.next()) {
                    List<Object> row = new ArrayList<>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        row.add(rs.getObject(i));
                    }
                    return row;
                }
            }
            Thread.sleep(200);
        } while (System.nanoTime() < end);
        return null;
    }

    static void sql(String url, String... statements) throws Exception {
        try (Connection c = DriverManager.getConnection(url)) {
            for (String statement : statements) {
                c.createStatement().execute(statement);
            }
        }
    }

    /** A new panel account's token. */
    static String account(Platform platform) {
        String email = "staff" + System.nanoTime() + "@example.com";
        platform.addUser(email, "secret");
        return platform.signIn(email, "secret");
    }

    /** Links the account to the server with the code that {@code op}, an operator online there, gets. */
    static void link(Console console, Platform platform, String op, String token) throws Exception {
        console.line("op " + op);
        console.line("run " + op + " /arbiter link");
        Matcher code = CODE.matcher(String.valueOf(console.await("\\[" + op + "\\] +[A-Z2-9]{4}-[A-Z2-9]{4}$", WAIT)));
        assertNotNull(code.find() ? platform.redeem(token, code.group(1)) : null, "the link code was redeemed");
    }

    /** A panel action with the account's token; the reply's body. */
    static String post(Path dir, String pathAndQuery, String token) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create(panelUrl(dir) + pathAndQuery))
                .header("Authorization", "Bearer " + token)
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    static String panelUrl(Path dir) {
        return "http://127.0.0.1:" + YamlConfiguration.loadConfiguration(
                dir.resolve("plugins/Arbiter/config.yml").toFile()).getInt("web.port");
    }
}
