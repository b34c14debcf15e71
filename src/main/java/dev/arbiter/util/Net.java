package dev.arbiter.util;

import dev.arbiter.geo.CountryDatabase;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/** What this machine looks like from the internet. */
public final class Net {
    /** Answers with the caller's address as plain text. */
    private static final String ECHO = "https://checkip.amazonaws.com";

    private Net() {}

    /** This server's public address, or null when it cannot be learnt. Blocks for a few seconds at most. */
    public static String publicIp() {
        try {
            HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(4)).build()
                    .send(HttpRequest.newBuilder(URI.create(ECHO)).timeout(Duration.ofSeconds(4)).build(),
                            HttpResponse.BodyHandlers.ofString());
            String ip = response.body().trim();
            return response.statusCode() == 200 && CountryDatabase.literalAddress(ip) != null ? ip : null;
        } catch (Exception e) {
            return null;
        }
    }
}
