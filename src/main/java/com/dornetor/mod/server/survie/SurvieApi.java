/*
 * Sends JSON requests to an HTTP API named in a properties file, by three routes: direct blocking
 * calls, a single-thread write queue whose jobs are retried with growing pauses, and a separate
 * single-thread side queue. start must run first, since it sets base, key and both executors;
 * before it runs, or when the URL or key is blank, calls return status 0 or null. Every request
 * except download goes through send, which turns network failures and timeouts into status 0
 * rather than exceptions. send also replaces the shared client after such failures and after 5xx
 * replies. stop drains the write queue at shutdown.
 */
package com.dornetor.mod.server.survie;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/**
 * Client HTTP vers l'API de synchronisation.
 *
 * <p>Les écritures partent sur une file dédiée : si l'API répond par une erreur
 * inattendue (500, timeout), la requête est rejouée avec une temporisation
 * croissante jusqu'à aboutir. Les 4xx sont des refus définitifs et ne sont
 * pas rejoués.</p>
 */
public final class SurvieApi {
    private SurvieApi() {}

    private static final Logger LOG = LogUtils.getLogger();
    private static final Gson GSON = new Gson();
    /**
     * Volatile because any executor thread may swap in a new client after a failure. Readers
     * simply use whichever client is current.
     */
    private static volatile HttpClient HTTP = client();
    /**
     * Time of the last throttled warning, shared by the unreadable-reply log and the network-error
     * log, so together they log about once every five minutes.
     */
    private static volatile long failWarnAt;

    private static HttpClient client() {
        return HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(Duration.ofSeconds(8))
                .build();
    }

    public record Result(int status, JsonElement body) {
        /**
         * Status 0 is never ok; it stands for "no HTTP reply at all".
         */
        public boolean ok() { return status >= 200 && status < 300; }
    }

    /**
     * A null base means the API is disabled; enabled() and send both test it.
     */
    private static String base;
    private static String key;
    private static ExecutorService queue;

    /** Vrai si l'API est configurée et branchée. */
    public static boolean enabled() { return base != null; }

    /** Branche l'API depuis config/survie-api.properties (absent = pas d'API). */
    public static void start(MinecraftServer server) {
        Path f = server.getServerDirectory().resolve("config").resolve("survie-api.properties");
        if (!Files.exists(f)) {
            LOG.warn("[API Survie] {} absent : données gardées en fichiers locaux", f);
            return;
        }
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(f)) {
            p.load(in);
        } catch (Exception e) {
            LOG.error("[API Survie] lecture de {} impossible", f, e);
            return;
        }
        props = p;
        // Strips trailing slashes so that base + path gives a single slash when path starts with
        // one: "x/api///" becomes "x/api".
        base = p.getProperty("api.url", "").replaceAll("/+$", "");
        key = p.getProperty("api.key", "");
        // props is already kept at this point, so property() still answers even when the API stays
        // disabled.
        if (base.isEmpty() || key.isEmpty()) {
            base = null;
            return;
        }
        // Daemon threads, so neither executor keeps the JVM alive at exit.
        queue = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "survie-api");
            t.setDaemon(true);
            return t;
        });
        // file réservée à la carte, jamais bloquée par les écritures
        side = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "survie-api-carte");
            t.setDaemon(true);
            return t;
        });
        LOG.info("[API Survie] branchée sur {}", base);
    }

    /**
     * Starts empty so that property() returns its default before start runs or when the file is
     * missing.
     */
    private static Properties props = new Properties();
    private static ExecutorService side;

    /** Propriété de config/survie-api.properties (api.url, api.key, ...). */
    public static String property(String k, String def) { return props.getProperty(k, def); }

    /** Appel sur la file latérale, séparée du trafic normal. */
    public static CompletableFuture<Result> side(String method, String path, Object body) {
        // When start never branched the API, the future is already complete with status 0 and
        // nothing is sent.
        if (side == null || side.isShutdown()) {
            return CompletableFuture.completedFuture(new Result(0, null));
        }
        String json = body == null ? null : GSON.toJson(body);
        return CompletableFuture.supplyAsync(
                () -> send(method, path, json), side);
    }

    /** À appeler à l'arrêt du serveur : laisse finir les écritures en attente. */
    public static void stop() {
        // Only the write queue is drained here; queued jobs still run, but nothing new is
        // accepted.
        if (queue == null) return;
        queue.shutdown();
        try {
            // A retrying write can sleep for up to 60 s between tries, so pending writes may
            // outlast this 15 s wait. The warning is then logged, and the interrupt is swallowed.
            if (!queue.awaitTermination(15, TimeUnit.SECONDS)) {
                LOG.warn("[API Survie] écritures en attente perdues à l'arrêt");
            }
        } catch (InterruptedException ignored) {
        }
    }

    /** @return le contenu brut, ou null si l'API n'a pas rendu le fichier. */
    public static byte[] download(String path) {
        // Bypasses send: it allows a longer 120 s timeout, returns raw bytes and never rebuilds
        // the client. Any non-200 status or any exception gives null.
        if (base == null) return null;
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(base + path))
                    .timeout(Duration.ofSeconds(120))
                    .header("X-Plugin-Key", key)
                    .GET().build();
            HttpResponse<byte[]> res = HTTP.send(req, HttpResponse.BodyHandlers.ofByteArray());
            return res.statusCode() == 200 ? res.body() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Lecture synchrone : ne jamais appeler depuis le thread serveur. */
    public static Result getNow(String path) {
        // Blocks the caller for up to 20 s, or for as long as the connect takes when it fails.
        return send("GET", path, null);
    }

    /** Appel synchrone, résultat en main (hors thread serveur uniquement). */
    public static Result sendNow(String method, String path, Object body) {
        return send(method, path, body == null ? null : GSON.toJson(body));
    }

    /** Écriture en file, rejouée jusqu'à succès ou refus définitif (4xx). */
    public static void write(String method, String path, Object body) {
        // A null queue means start did not branch the API, so the write is dropped without a log.
        if (queue == null) return;
        String json = body == null ? null : GSON.toJson(body);
        // serveur déjà arrêté : une seule tentative directe
        // (au pire une perte, jamais un blocage à l'arrêt)
        if (queue.isShutdown()) {
            send(method, path, json);
            return;
        }
        queue.execute(() -> retrying(method, path, json));
    }

    /** Appel asynchrone sur la file d'écriture, sans rejeu. */
    public static CompletableFuture<Result> call(String method, String path, Object body) {
        // Gives the same status-0 result as side when the queue is missing or shut down.
        if (queue == null || queue.isShutdown()) {
            return CompletableFuture.completedFuture(new Result(0, null));
        }
        String json = body == null ? null : GSON.toJson(body);
        // Shares the write queue, so the result waits behind any pending writes, including ones
        // asleep between retries.
        return CompletableFuture.supplyAsync(() -> send(method, path, json), queue);
    }

    private static void retrying(String method, String path, String json) {
        // The pause in seconds doubles after each failure: 2, 4, 8, 16, 32, then capped at 60.
        long wait = 2;
        while (true) {
            Result r = send(method, path, json);
            if (r.ok()) return;
            // Only 4xx stops the loop. Status 0, 5xx and any other non-2xx reply are retried with
            // no limit.
            if (r.status >= 400 && r.status < 500) {
                // refus définitif, pas la peine de relancer
                LOG.warn("[API Survie] {} {} refusé ({}) : {}", method, path, r.status, r.body);
                return;
            }
            LOG.warn("[API Survie] {} {} injoignable ({}), nouvel essai dans {} s",
                    method, path, r.status, wait);
            try {
                Thread.sleep(wait * 1000);
            } catch (InterruptedException e) {
                // An interrupt abandons the write. The thread's interrupt flag is not restored.
                return;
            }
            wait = Math.min(60, wait * 2);
        }
    }

    private static Result send(String method, String path, String json) {
        if (base == null) return new Result(0, null);
        try {
            // A path that URI.create rejects throws here, lands in the outer catch and comes back
            // as status 0.
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path))
                    .timeout(Duration.ofSeconds(15))
                    .header("X-Plugin-Key", key)
                    .header("Content-Type", "application/json");
            b.method(method, json == null
                    ? HttpRequest.BodyPublishers.noBody()
                    : HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8));
            // si la réponse n'est pas arrivée en 20 s, on annule
            // et on reconstruit le client
            CompletableFuture<HttpResponse<String>> call = HTTP.sendAsync(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            HttpResponse<String> res;
            try {
                // This 20 s wait covers the whole exchange, beyond the 15 s request timeout set on
                // the builder.
                res = call.get(20, TimeUnit.SECONDS);
            } catch (TimeoutException te) {
                // The client is replaced so that later requests do not reuse the stalled one.
                call.cancel(true);
                HTTP = client();
                LOG.warn("[API Survie] {} {} : pas de réponse en 20 s", method, path);
                return new Result(0, null);
            }
            String text = res.body();
            JsonElement body = null;
            // A blank or empty body keeps the real status code with a null body.
            if (text != null && !text.isBlank()) {
                try {
                    body = JsonParser.parseString(text);
                } catch (Exception bad) {
                    // A non-JSON reply still returns its status code with a null body. The log
                    // shows at most 120 characters, with whitespace collapsed.
                    if (System.currentTimeMillis() - failWarnAt > 300_000) {
                        failWarnAt = System.currentTimeMillis();
                        LOG.warn("[API Survie] {} {} : réponse {} illisible : {}",
                                method, path, res.statusCode(),
                                text.substring(0, Math.min(120, text.length())).replaceAll("\\s+", " "));
                    }
                }
            }
            // erreur côté serveur : on reconstruit le client
            if (res.statusCode() >= 500) HTTP = client();
            return new Result(res.statusCode(), body);
        } catch (Exception e) {
            // Any exception, including an interrupt during the wait, ends up as status 0 with a
            // new client.
            HTTP = client();
            // erreur réseau : exprimée en code 0, jamais en exception
            if (System.currentTimeMillis() - failWarnAt > 300_000) {
                failWarnAt = System.currentTimeMillis();
                LOG.warn("[API Survie] {} {} : {}", method, path,
                        e.getCause() != null ? e.getCause() : e);
            }
            return new Result(0, null);
        }
    }

    /** Construit un objet JSON minimal à partir de paires (clé, valeur). */
    public static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Reads arguments in pairs, turns keys to strings and keeps their order. An odd trailing
        // key is ignored, and a repeated key keeps its last value: obj("a",1,"b") gives {a=1}.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(String.valueOf(kv[i]), kv[i + 1]);
        }
        return m;
    }
}
