/*
 * Each call builds a fresh empty-body request and hands it to one shared client asynchronously, so
 * the caller never waits for a reply. Failures are dropped on both the synchronous and
 * asynchronous paths.
 */
package com.dornetor.mod.server.survie;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Signale au bot Discord local (localhost) que les équipes ont changé.
 * Fire-and-forget, best-effort : toute erreur est ignorée.
 */
public final class DiscordBridge {

        private DiscordBridge() {
        }

        private static final URI SYNC = URI.create("http://127.0.0.1:47920/sync");

        /**
         * Shared by every call; the 2-second connect timeout caps how long an attempt waits when
         * nothing is listening.
         */
        private static final HttpClient HTTP = HttpClient.newBuilder()
                        .connectTimeout(Duration.ofSeconds(2))
                        .build();

        public static void teamsChanged() {
                try {
                        // The 3-second request timeout bounds the whole exchange after connecting.
                        HttpRequest req = HttpRequest.newBuilder(SYNC)
                                        .timeout(Duration.ofSeconds(3))
                                        .POST(HttpRequest.BodyPublishers.noBody())
                                        .build();
                        // The response body is discarded because only the signal matters;
                        // exceptionally turns a refused connection or timeout into null so it is
                        // never rethrown.
                        HTTP.sendAsync(req, HttpResponse.BodyHandlers.discarding())
                                        .exceptionally(err -> null);
                } catch (Exception ignored) {
                        // Le bot n'est peut-être pas lancé : échec ignoré.
                }
        }
}
