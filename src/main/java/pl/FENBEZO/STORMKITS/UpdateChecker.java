/*
 * Asks a remote update endpoint for the newest version and turns its JSON reply into an
 * UpdateInfo. fetchLatest sends a GET with the URL-encoded current version. It allows ten seconds
 * to connect and ten for the response, and rejects any status other than 200. It then passes the
 * body to parseResponse, which reads latest_version, checks it with Version.parse and pairs it
 * with the fixed plugins page.
 */
package pl.FENBEZO.STORMKITS;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

final class UpdateChecker {
    private static final String updateCheckUrl = System.getProperty("stormkits.update-check-url", "https://updates.example/api/plugins/kits/update-check?current_version=");
    private static final String pluginsUrl = "https://updates.example/plugins";

    private UpdateChecker() {
    }

    static UpdateInfo fetchLatest(String currentVersion) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(updateCheckUrl + URLEncoder.encode(currentVersion, StandardCharsets.UTF_8)))
                .timeout(Duration.ofSeconds(10))
                .build();
        HttpResponse<String> response = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build()
                .send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) throw new IOException("HTTP " + response.statusCode());
        return parseResponse(response.body());
    }

    static UpdateInfo parseResponse(String body) throws IOException {
        try {
            String latestVersion = JsonParser.parseString(body).getAsJsonObject().get("latest_version").getAsString().trim();
            if (Version.parse(latestVersion) == null) throw new IOException("Nieznany format wersji: " + latestVersion);
            return new UpdateInfo(latestVersion, pluginsUrl);
        } catch (RuntimeException error) {
            throw new IOException("Niepoprawna odpowiedź serwera aktualizacji.", error);
        }
    }

    record UpdateInfo(String version, String url) {}
}
