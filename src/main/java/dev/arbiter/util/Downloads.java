package dev.arbiter.util;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/** Fetches files over HTTP. */
public final class Downloads {
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(15))
            .build();

    private Downloads() {}

    /**
     * Downloads {@code url} into {@code dest}. The file is written beside it
     * first and moved in once complete, so {@code dest} never holds part of one.
     */
    public static void to(String url, File dest) throws IOException, InterruptedException {
        Path part = dest.toPath().resolveSibling(dest.getName() + ".part");
        HttpResponse<Path> response = CLIENT.send(HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofMinutes(2)).build(), HttpResponse.BodyHandlers.ofFile(part));
        if (response.statusCode() / 100 != 2) {
            Files.deleteIfExists(part);
            throw new IOException("HTTP " + response.statusCode() + " from " + url);
        }
        Files.move(part, dest.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
