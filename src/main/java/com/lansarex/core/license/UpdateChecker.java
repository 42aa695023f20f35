package com.lansarex.core.license;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Asks the update address for the newest version. The update text is in properties form:
 * {@code version=} (the newest version), {@code url=} (its download address) and {@code revoked=}
 * (ids of revoked licence keys, separated by commas). The revoked ids are kept where
 * {@link LicenseManager} reads them.
 */
public final class UpdateChecker {
    private final String url;

    /** The newest version and where to get it. */
    public record UpdateInfo(String version, String url) {}

    public UpdateChecker(String url) {
        this.url = url;
    }

    /** Fetches the update text and stores its revoked key ids. */
    public UpdateInfo check() throws Exception {
        String body;
        try (HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()) {
            HttpResponse<String> response = client.send(
                    HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(20)).build(),
                    HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                throw new IOException("update check answered HTTP " + response.statusCode());
            }
            body = response.body();
        }
        Properties text = new Properties();
        text.load(new StringReader(body));
        String version = text.getProperty("version", "").strip();
        if (version.isEmpty()) {
            throw new IOException("the update text names no version");
        }
        List<String> revoked = Arrays.stream(text.getProperty("revoked", "").split(","))
                .map(String::strip).filter(id -> !id.isEmpty()).toList();
        Path file = LicenseManager.revokedFile();
        Files.createDirectories(file.getParent());
        Files.write(file, revoked);
        return new UpdateInfo(version, text.getProperty("url", "").strip());
    }

    /** True when candidate is a higher dotted version than current, part by part as numbers (1.10 is above 1.9). */
    public static boolean isNewer(String candidate, String current) {
        String[] candidateParts = candidate.split("\\.");
        String[] currentParts = current.split("\\.");
        for (int i = 0; i < Math.max(candidateParts.length, currentParts.length); i++) {
            int order = Long.compare(number(candidateParts, i), number(currentParts, i));
            if (order != 0) {
                return order > 0;
            }
        }
        return false;
    }

    /** The leading digits of part i as a number; 0 when the part is missing or has none. */
    private static long number(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceFirst("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
