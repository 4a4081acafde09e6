/*
 * HTTP client for the narrative API, configured from config/survie-api.properties. start must run
 * first: it sets base, key and the writer thread. If the config is missing, enabled() stays false,
 * reads return null, document writes return false and player writes are dropped. Reads and
 * document writes block the calling thread. Player writes are queued in order on one daemon thread
 * and retried there, and stop waits up to 10 seconds for that queue to finish.
 */
package com.dornetor.mod.story.server;

import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/**
 * Client HTTP du catalogue narratif.
 * Les écritures joueur partent sur {@code writes} : un seul thread, donc ordre
 * conservé (le DELETE d'un reset ne dépasse jamais un PUT émis juste avant).
 */
public final class StoryApi {

    private static final Logger LOG = LogUtils.getLogger();
    /**
     * One shared client with a 6-second connect timeout; each request also gets a 15-second
     * overall timeout in request().
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(6)).build();

    /**
     * Set only by start; a null base means the API is disabled.
     */
    private static String base;
    private static String key;
    private static ExecutorService writes;

    private StoryApi() {}

    public static boolean enabled() { return base != null; }

    public static void start(MinecraftServer server) {
        Path f = server.getServerDirectory().resolve("config").resolve("survie-api.properties");
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(f)) { p.load(in); }
        catch (Exception e) {
            LOG.warn("[Story] {} illisible : PNJ et quêtes désactivés", f);
            return;
        }
        // Trailing slashes are stripped so the "/story/..." paths join without a double slash; for
        // example, a value ending in "/api//" becomes "/api".
        base = p.getProperty("api.url", "").replaceAll("/+$", "");
        key = p.getProperty("api.key", "");
        // Both values are required; base is set back to null so that enabled() reports false.
        if (base.isEmpty() || key.isEmpty()) {
            base = null;
            LOG.warn("[Story] api.url / api.key absents de {} : PNJ et quêtes désactivés", f);
            return;
        }
        writes = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "story-api");
            // Daemon threads do not keep the JVM alive; stop() is what gives queued writes time to
            // finish.
            t.setDaemon(true);
            return t;
        });
        LOG.info("[Story] catalogue narratif : {}", base);
    }

    public static void stop() {
        if (writes == null) return;
        // shutdown lets tasks already queued run but accepts no new ones; after this, write()
        // sends inline on the caller's thread.
        writes.shutdown();
        try { writes.awaitTermination(10, TimeUnit.SECONDS); }
        catch (InterruptedException ignored) {}
    }

    // --- Lectures (sur le thread appelant) -------------------------------

    public static String bundle(String server) {
        // The server name is URL-encoded into the query string.
        return get("/story/bundle?server=" + URLEncoder.encode(server, StandardCharsets.UTF_8));
    }

    /**
     * Returns -1 when disabled, on a non-200 reply, on a network error, or when the body has no
     * readable version.
     */
    public static long version() {
        String s = get("/story/version");
        if (s == null) return -1;
        try { return JsonParser.parseString(s).getAsJsonObject().get("version").getAsLong(); }
        catch (Exception e) { return -1; }
    }

    public static String player(UUID id) {
        return get("/story/players/" + id);
    }

    // --- Écritures --------------------------------------------------------

    /** Création/édition de contenu, synchrone. true si accepté. */
    public static boolean putDoc(String kind, String id, String json) {
        if (base == null) return false;
        // The id is URL-encoded; kind goes into the path as given.
        int code = send("PUT", "/story/" + kind + "/"
                + URLEncoder.encode(id, StandardCharsets.UTF_8), json);
        // Only 2xx counts as accepted; the 0 that send returns on an error counts as a failure.
        return code >= 200 && code < 300;
    }

    public static boolean deleteDoc(String kind, String id) {
        if (base == null) return false;
        int code = send("DELETE", "/story/" + kind + "/"
                + URLEncoder.encode(id, StandardCharsets.UTF_8), null);
        return code >= 200 && code < 300;
    }

    public static void putPlayerQuest(UUID id, String quest, String json) {
        write("PUT", "/story/players/" + id + "/quests/" + quest, json);
    }

    public static void deletePlayerQuest(UUID id, String quest) {
        write("DELETE", "/story/players/" + id + "/quests/" + quest, null);
    }

    public static void putPlayerMeta(UUID id, String json) {
        write("PUT", "/story/players/" + id + "/meta", json);
    }

    public static void resetPlayer(UUID id) {
        write("DELETE", "/story/players/" + id, null);
    }

    /** Écriture de fond avec retry : 5xx/erreur réseau → backoff, 4xx → abandon. */
    private static void write(String method, String path, String json) {
        // Without start, or with the API disabled, the write is dropped without notice.
        if (writes == null) return;
        // After stop, a write is sent once, synchronously, with no retry.
        if (writes.isShutdown()) { send(method, path, json); return; }
        writes.execute(() -> {
            int attempt = 0;
            while (attempt < 5) {
                int code = send(method, path, json);
                // 2xx and 4xx both end the loop; 5xx and 0 (a network error) are retried.
                if (code >= 200 && code < 500) {
                    if (code >= 400) LOG.warn("[Story] {} {} refusé ({})", method, path, code);
                    return;
                }
                // The backoff doubles: 2 s, 4 s, 8 s, 16 s and 32 s for attempts 0 to 4, so a
                // write is given up after five failures and 62 s of sleeping. An interrupt ends it
                // with no log.
                try { Thread.sleep(2000L << attempt); }
                catch (InterruptedException e) { return; }
                attempt++;
            }
            LOG.warn("[Story] {} {} abandonné (API injoignable)", method, path);
        });
    }

    private static String get(String path) {
        if (base == null) return null;
        try {
            HttpResponse<String> r = HTTP.send(request(path).GET().build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Only 200 returns a body; any other status, including other 2xx codes, gives null.
            return r.statusCode() == 200 ? r.body() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** @return code HTTP, 0 si erreur */
    private static int send(String method, String path, String json) {
        try {
            HttpRequest req = request(path)
                    .method(method, json == null
                            ? HttpRequest.BodyPublishers.noBody()
                            : HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                    .build();
            // The response body is discarded; only the status code is used.
            return HTTP.send(req, HttpResponse.BodyHandlers.discarding()).statusCode();
        } catch (Exception e) {
            return 0;
        }
    }

    private static HttpRequest.Builder request(String path) {
        // Every request, GET and DELETE included, carries the key header and the JSON headers.
        return HttpRequest.newBuilder(URI.create(base + path))
                .timeout(Duration.ofSeconds(15))
                .header("X-Plugin-Key", key)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json");
    }
}
