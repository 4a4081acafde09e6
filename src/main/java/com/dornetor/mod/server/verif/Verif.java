/*
 * Checks every player who joins against a signed launcher ticket and an allow-list of mod MD5
 * hashes, then records, reports or kicks on a mismatch depending on the mode. Server start
 * registers the "verif.report" handler, reads the settings and fetches the key and manifest on a
 * worker thread. Login gives the player a deadline in pending; the tick handler flags anyone still
 * pending after it, while an arriving report removes the entry and is checked on the server
 * thread. The key, the allowed map, the mode and the error text are static fields shared between
 * that worker thread, the handlers and the /verif command, which reads them and can change the
 * mode or reload everything.
 */
package com.dornetor.mod.server.verif;

import com.dornetor.mod.story.StoryNet;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Vérification des clients qui se connectent.
 *
 * <p>Le client envoie au serveur, après la connexion, un rapport : le « ticket »
 * signé (Ed25519), les empreintes MD5 des mods chargés et les packs de ressources.
 * On recoupe avec le manifeste du launcher de CE serveur :</p>
 * <ul>
 *   <li>le ticket est-il bien signé, à ce UUID, pas encore périmé ?
 *       → sinon le client n'a pas été lancé par le launcher ;</li>
 *   <li>tous les mods du jeu sont-ils dans le manifeste (au MD5 près) ?
 *       → sinon un mod a été ajouté à la main ;</li>
 *   <li>aucun mod de triche connu (Wurst, Meteor, Baritone, etc.).</li>
 * </ul>
 *
 * <p>Un launcher/manifeste HS ne bloque rien : la dernière clé et le dernier
 * manifeste reçus servent, et sans clé les tickets ne sont simplement pas
 * vérifiés (on le signale).</p>
 */
@EventBusSubscriber(modid = "foxdeathmod")
public final class Verif {

    private static final Logger LOG = LogUtils.getLogger();
    /**
     * One shared client with a 10 s connect timeout; get() adds a 15 s timeout per request on top
     * of it.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    /**
     * Timestamp format at the start of each violation line, both in the recent journal and in
     * logs/verif.log.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** Mods de triche notoires (ids de mod, en minuscules). */
    private static final Set<String> BANNED = Set.of(
            "wurst", "meteor_client", "meteor-client", "aristois", "liquidbounce", "impact",
            "inertia", "future", "rusherhack", "forgehax", "xray", "advancedxray", "xraymod",
            "xray_mod", "freecam", "baritone", "kamiblue", "salhack", "lambda", "konas",
            "seedcracker", "killaura", "autoclicker", "nofall", "flyhack");

    /**
     * Everything is static; the class only serves as an event subscriber and a holder of state.
     */
    private Verif() {
    }

    // ── Etat
    enum Mode {OFF, JOURNAL, ALERTE, EXPULSION}

    /**
     * JOURNAL only records; loadConfig and the /verif mode command also fall back to or replace
     * this value.
     */
    private static volatile Mode mode = Mode.JOURNAL; // par défaut : on note seulement
    /**
     * Empty until loadConfig runs; refresh skips the manifest fetch entirely while it is empty.
     */
    private static String manifestUrl = "";
    /**
     * Default key address, replaced by the "cle" property and written back when the settings file
     * is first created.
     */
    private static String keyUrl = "https://api.lumbra.example/auth/game-ticket/key";
    /**
     * Seconds allowed after login before a missing report counts as a violation; loadConfig keeps
     * it at 5 or more.
     */
    private static int delaySec = 30;
    /**
     * Players in this set still get their violations recorded and logged, but are never reported
     * to operators or disconnected.
     */
    private static final Set<UUID> exempt = ConcurrentHashMap.newKeySet();

    /**
     * Written by the refresh worker thread; while null, tickets are skipped rather than failed.
     */
    private static volatile PublicKey key;
    /** md5 (minuscules) → nom du fichier, d'après le manifeste du launcher. */
    private static volatile Map<String, String> allowed = Map.of();
    /**
     * Epoch milliseconds of the last non-empty manifest; 0 means never read, which /verif shows as
     * not read.
     */
    private static volatile long manifestAt;
    /**
     * Last key, manifest or ticket-key problem, shown by /verif whenever it is non-empty.
     */
    private static volatile String lastError = "";

    /** Joueurs dont le premier rapport n'est pas encore reçu (déconnectés avant → oubliés). */
    private static final Map<UUID, Long> pending = new ConcurrentHashMap<>();
    /** Derniers constats par joueur, pour /verif. */
    private static final Map<UUID, String> results = new ConcurrentHashMap<>();
    /** Journal des derniers constats (du plus récent au plus ancien). */
    private static final Deque<String> recent = new ConcurrentLinkedDeque<>();

    /**
     * Null outside the started/stopped window; onTick and onReport test it before doing anything.
     */
    private static MinecraftServer server;
    /**
     * Counts server ticks to throttle onTick; it is not reset when the server stops.
     */
    private static int ticks;

    // ── Cycle de vie
    @SubscribeEvent
    public static void onStarted(ServerStartedEvent e) {
        // Stored before loadConfig, which inspects the server directory to choose the default
        // manifest.
        server = e.getServer();
        // Reports are dispatched by this key, so reports received before server start have no
        // handler here.
        StoryNet.HANDLERS.put("verif.report", Verif::onReport);
        // Settings must be loaded first because refresh reads keyUrl and manifestUrl on its worker
        // thread.
        loadConfig();
        refresh(true);
        LOG.info("[Verif] vérification des clients : mode {}, manifeste {}",
                mode.name().toLowerCase(Locale.ROOT), manifestUrl);
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent e) {
        // With server null, onTick and onReport return immediately; the recent journal is kept.
        server = null;
        pending.clear();
        results.clear();
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        // In OFF mode no deadline is set, so no timeout violation can follow this login.
        if (mode == Mode.OFF || !(e.getEntity() instanceof ServerPlayer p)) return;
        // Clears the verdict from an earlier session so handle treats this login's report as
        // fresh.
        results.remove(p.getUUID());
        // Absolute deadline in epoch ms: with delaySec 30 and a login at time T, the entry expires
        // at T + 30000.
        pending.put(p.getUUID(), System.currentTimeMillis() + delaySec * 1000L);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Forgetting a player here means a quick reconnect starts a new deadline instead of
        // reusing the old one.
        pending.remove(e.getEntity().getUUID());
        results.remove(e.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post e) {
        // Proceeds only on every 20th tick, about once a second at the normal 20 ticks per second.
        if (server == null || ++ticks % 20 != 0) return;
        // 12000 ticks is 10 minutes at 20 ticks per second; refresh(false) refetches the key only
        // if it is missing, but always refetches the manifest.
        if (ticks % 12000 == 0) refresh(false); // manifeste rafraîchi toutes les 10 min

        long now = System.currentTimeMillis();
        // An explicit iterator lets expired entries be removed while looping over the concurrent
        // map.
        Iterator<Map.Entry<UUID, Long>> it = pending.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> en = it.next();
            // Deadline not reached yet; the entry stays for a later pass.
            if (now < en.getValue()) continue;
            // Removed before the violation so one missed deadline is reported only once.
            it.remove();
            // Returns null if the player already left, in which case nothing is recorded.
            ServerPlayer p = server.getPlayerList().getPlayer(en.getKey());
            // délai écoulé sans aucun rapport → violation
            if (p != null && mode != Mode.OFF) violation(p, List.of("aucun rapport du jeu (client hors launcher, ou sans notre mod à jour)"));
        }
    }

    // ── Rapport du client
    private static void onReport(ServerPlayer player, String json) {
        // Local copy because onStopped may set the field to null between the check and the use.
        MinecraftServer s = server;
        if (s == null) return;
        // Queues the check on the server thread, where the player list, messages and disconnects
        // are used.
        s.execute(() -> {
            // Runtime errors from unexpected JSON shapes, such as getAsString on an object, become
            // a violation reading "rapport illisible".
            try { handle(player, json); }
            catch (RuntimeException ex) { violation(player, List.of("rapport illisible")); }
        });
    }

    private static void handle(ServerPlayer p, String json) {
        // If the player was pending, this is the first report and is checked. If not pending but a
        // verdict exists (timeout or earlier report), it is ignored. If neither, for example after
        // logging in while the mode was OFF, it is still checked.
        if (pending.remove(p.getUUID()) == null && results.containsKey(p.getUUID())) return; // rapport tardif, déjà tranché : on oublie
        // The mode may have been switched to OFF after the player logged in.
        if (mode == Mode.OFF) return;
        JsonObject o;
        // Non-JSON text or a JSON value that is not an object both end here as a violation.
        try { o = JsonParser.parseString(json).getAsJsonObject(); }
        catch (Exception ex) { violation(p, List.of("rapport illisible")); return; }

        List<String> problems = new ArrayList<>();

        // 1. Le ticket du launcher
        String ticket = o.has("ticket") ? o.get("ticket").getAsString().trim() : "";
        // Without a key no ticket problem is added; only lastError changes, and the success log
        // notes the ticket as unverified.
        if (key == null) {
            lastError = "clé du ticket indisponible : tickets non vérifiés";
        } else if (ticket.isEmpty()) {
            // An empty or blank ticket fails only when a key is available.
            problems.add("pas de ticket du launcher");
        } else {
            // checkTicket returns null on success, otherwise the reason text added to the list.
            String why = checkTicket(ticket, p);
            if (why != null) problems.add(why);
        }

        // 2. Les mods : jars du manifeste acceptés d'abord, puis mods de triche et mods inconnus
        int n = 0;
        // File names of jars missing from the manifest, collected so they can be summarised in one
        // problem.
        List<String> unknown = new ArrayList<>();
        // With no "mods" array, n stays 0 and no mod problems are added.
        if (o.has("mods") && o.get("mods").isJsonArray()) {
            for (JsonElement el : o.getAsJsonArray("mods")) {
                JsonObject m = el.getAsJsonObject();
                // "f" is the file name reported by the client, "?" if absent.
                String f = m.has("f") ? m.get("f").getAsString() : "?";
                // Lowercased to match the keys, which refresh also stores lowercased.
                String md5 = m.has("md5") ? m.get("md5").getAsString().toLowerCase(Locale.ROOT) : "";
                // Counts every listed jar, allowed ones included, for the success log line.
                n++;
                // A jar whose hash is in the manifest skips both the banned-id and the unknown
                // checks.
                if (allowed.containsKey(md5)) continue; // jar du launcher : OK
                // Each mod id in a non-manifest jar is lowercased and compared against BANNED; one
                // jar can add several problems.
                if (m.has("ids")) {
                    for (JsonElement id : m.getAsJsonArray("ids")) {
                        String mid = id.getAsString().toLowerCase(Locale.ROOT);
                        if (BANNED.contains(mid)) problems.add("mod de triche : " + mid + " (" + f + ")");
                    }
                }
                // Names starting with "dornetor" are never counted as unknown, and nothing is
                // while the allow-list is empty; a banned jar outside the manifest is reported
                // twice, once as cheat and once as unknown.
                if (!f.toLowerCase(Locale.ROOT).startsWith("dornetor") && !allowed.isEmpty()) unknown.add(f);
            }
        }
        // At most six names are listed: with 9 unknown jars, the first six appear followed by "
        // (+3)".
        if (!unknown.isEmpty()) {
            problems.add("mods hors launcher : " + String.join(", ", unknown.subList(0, Math.min(6, unknown.size())))
                    + (unknown.size() > 6 ? " (+" + (unknown.size() - 6) + ")" : ""));
        }

        // 3. Packs de ressources (xray en pack, etc.)
        if (o.has("packs") && o.get("packs").isJsonArray()) {
            // Each pack name is matched as lowercase substrings; the message keeps the original
            // spelling.
            for (JsonElement el : o.getAsJsonArray("packs")) {
                String pk = el.getAsString().toLowerCase(Locale.ROOT);
                if (pk.contains("xray") || pk.contains("x-ray") || pk.contains("x ray")) {
                    problems.add("pack de ressources suspect : " + el.getAsString());
                }
            }
        }

        // The string "ok" is the marker /verif shows in green; anything else is shown as reasons.
        if (problems.isEmpty()) {
            results.put(p.getUUID(), "ok");
            LOG.info("[Verif] {} : client vérifié ({} mods{})", p.getGameProfile().getName(), n,
                    key == null ? ", ticket non vérifié" : "");
        } else {
            // All problems found are reported together in one violation.
            violation(p, problems);
        }
    }

    /** Vérifie signature, UUID et fraîcheur du ticket. @return raison d'échec, ou null. */
    private static String checkTicket(String ticket, ServerPlayer p) {
        // Any exception, such as bad base64, a missing "u" or "exp", or a non-JSON payload, gives
        // "ticket illisible" with the exception's class name.
        try {
            // Expected format is payload.signature, both base64url; the dot is escaped because
            // split takes a regex.
            String[] parts = ticket.split("\\.");
            if (parts.length != 2) return "ticket illisible";
            Signature sig = Signature.getInstance("Ed25519");
            sig.initVerify(key);
            // The signature covers the payload's ASCII text as sent, so it is checked before the
            // payload is decoded.
            sig.update(parts[0].getBytes(StandardCharsets.US_ASCII));
            if (!sig.verify(Base64.getUrlDecoder().decode(parts[1]))) return "ticket falsifié";
            // The payload is only decoded and read once the signature is valid.
            JsonObject pl = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8)).getAsJsonObject();
            // Dashes are removed on both sides and case is ignored, so hyphenated and plain UUID
            // forms compare equal.
            String u = pl.get("u").getAsString().replace("-", "");
            if (!u.equalsIgnoreCase(p.getUUID().toString().replace("-", ""))) return "ticket d'un autre joueur";
            // "exp" is in epoch seconds, so the current time is divided by 1000 before comparing.
            if (pl.get("exp").getAsLong() < System.currentTimeMillis() / 1000) return "ticket périmé (jeu lancé il y a plus de 12 h)";
            return null;
        } catch (Exception ex) {
            return "ticket illisible (" + ex.getClass().getSimpleName() + ")";
        }
    }

    // ── Constat / sanction
    private static void violation(ServerPlayer p, List<String> problems) {
        String name = p.getGameProfile().getName();
        String why = String.join(" ; ", problems);
        // Stored before the exemption check so /verif shows the reasons for exempt players too.
        results.put(p.getUUID(), why);
        boolean ex = exempt.contains(p.getUUID());

        // Builds a line such as "<timestamp>  name  [alerte, exempté]  reason ; reason".
        String line = LocalDateTime.now().format(TIME) + "  " + name + "  [" + mode.name().toLowerCase(Locale.ROOT)
                + (ex ? ", exempté" : "") + "]  " + why;
        // Newest first, capped at 30 entries; /verif shows the first five.
        recent.addFirst(line);
        while (recent.size() > 30) recent.pollLast();
        LOG.warn("[Verif] {}", line);
        // Appends to logs/verif.log under the game directory, opening it for each violation; write
        // errors are ignored so the sanction below still runs.
        try (var w = Files.newBufferedWriter(FMLPaths.GAMEDIR.get().resolve("logs").resolve("verif.log"),
                StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
            w.write(line + System.lineSeparator());
        } catch (IOException ignored) {
        }

        // Exempt players stop here, after being recorded and logged.
        if (ex) return; // exempté : on note, on ne touche pas

        // Operators other than the offending player are told; the text adds "expulsé" in EXPULSION
        // mode.
        if (mode == Mode.ALERTE || mode == Mode.EXPULSION) {
            Component msg = Component.literal("§c[Vérif] §f" + name + (mode == Mode.EXPULSION ? " expulsé" : "") + " §7: " + why);
            for (ServerPlayer op : server.getPlayerList().getPlayers()) {
                if (op != p && server.getPlayerList().isOp(op.getGameProfile())) op.sendSystemMessage(msg);
            }
        }
        // The kick screen shows only the first problem; every caller passes at least one.
        if (mode == Mode.EXPULSION) {
            p.connection.disconnect(Component.literal("§6Client non reconnu.\n\n"
                    + "§fConnecte-toi avec le launcher LUMBRA SMP,\n"
                    + "sans mod ni pack ajouté à la main.\n\n§7" + problems.get(0)));
        }
    }

    // ── HTTP (thread séparé, jamais le thread serveur)
    private static String get(String url) throws IOException, InterruptedException {
        // Blocking call with a 15 s request timeout, used only from the refresh worker thread.
        HttpResponse<String> r = HTTP.send(HttpRequest.newBuilder(URI.create(url))
                        .timeout(Duration.ofSeconds(15)).header("User-Agent", "LumbraServer/1.0").GET().build(),
                HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 becomes an IOException, so the caller keeps its previous key
        // or manifest.
        if (r.statusCode() != 200) throw new IOException("HTTP " + r.statusCode());
        return r.body();
    }

    /** (Re)lit la clé et le manifeste. {@code withKey=false} : la clé seulement si elle manque. */
    private static void refresh(boolean withKey) {
        // runAsync uses the common fork-join pool, keeping network waits off the server thread.
        CompletableFuture.runAsync(() -> {
            if (withKey || key == null) {
                try {
                    // Strips the PEM header and footer lines and all whitespace, leaving the
                    // base64 of the X.509 key.
                    String pem = get(keyUrl).replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
                    // On any failure the catch leaves the previous key in place.
                    key = KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pem)));
                } catch (Exception ex) {
                    lastError = "clé du ticket : " + ex;
                    LOG.warn("[Verif] clé du ticket indisponible : {}", ex.toString());
                }
            }
            // The key is still fetched even when no manifest address is configured.
            if (manifestUrl.isEmpty()) return;
            try {
                JsonObject m = JsonParser.parseString(get(manifestUrl)).getAsJsonObject();
                // Built separately and swapped in, so readers never see a half-filled map.
                Map<String, String> a = new HashMap<>();
                // A manifest without a "mods" array throws and is reported through lastError.
                for (JsonElement el : m.getAsJsonArray("mods")) {
                    JsonObject mo = el.getAsJsonObject();
                    // Entries without md5 are skipped; a missing filename becomes "?".
                    if (mo.has("md5")) a.put(mo.get("md5").getAsString().toLowerCase(Locale.ROOT),
                            mo.has("filename") ? mo.get("filename").getAsString() : "?");
                }
                // An empty result keeps the previous map and timestamp, so an empty manifest never
                // clears the allow-list.
                if (!a.isEmpty()) {
                    allowed = a; // on remplace le cache : la dernière version reçue sert
                    manifestAt = System.currentTimeMillis();
                }
            } catch (Exception ex) {
                lastError = "manifeste : " + ex;
                LOG.warn("[Verif] manifeste du launcher indisponible : {}", ex.toString());
            }
        });
    }

    // ── Réglages (config/dornetor-verif.properties)
    private static Path configFile() {
        return FMLPaths.CONFIGDIR.get().resolve("dornetor-verif.properties");
    }

    private static void loadConfig() {
        Properties pr = new Properties();
        Path f = configFile();
        // A missing file leaves every property at its default and is written out at the end.
        if (Files.exists(f)) {
            try (var r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                pr.load(r);
            } catch (IOException ex) {
                LOG.warn("[Verif] réglages illisibles : {}", ex.toString());
            }
        }
        // The server counts as dev when its absolute directory path contains "dev" anywhere,
        // case-insensitively, which picks the dev manifest path.
        boolean dev = server != null && server.getServerDirectory().toAbsolutePath().normalize().toString()
                .toLowerCase(Locale.ROOT).contains("dev");
        String defManifest = "https://launcher.lumbra.example/" + (dev ? "survie-dev" : "survie") + "/manifest.json";

        try {
            // The mode name is case-insensitive; any unknown value falls back to JOURNAL.
            mode = Mode.valueOf(pr.getProperty("mode", "journal").trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            mode = Mode.JOURNAL;
        }
        // Property keys are manifeste, cle, delai and exemptes, in addition to mode.
        manifestUrl = pr.getProperty("manifeste", defManifest).trim();
        keyUrl = pr.getProperty("cle", keyUrl).trim();
        try {
            // A value below 5 becomes 5, for example "2" gives 5; a non-number gives 30.
            delaySec = Math.max(5, Integer.parseInt(pr.getProperty("delai", "30").trim()));
        } catch (NumberFormatException ex) {
            delaySec = 30;
        }
        // Cleared first so a reload drops UUIDs removed from the file.
        exempt.clear();
        // Comma, semicolon or space separate entries; entries that are not valid UUIDs are skipped
        // silently.
        for (String s : pr.getProperty("exemptes", "").split("[,; ]+")) {
            try {
                if (!s.isBlank()) exempt.add(UUID.fromString(s.trim()));
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Writes the defaults only when the file did not exist; an existing file is left untouched
        // here.
        if (!Files.exists(f)) saveConfig();
    }

    /**
     * Rewrites the whole file from the current values, so hand-written comments and unknown keys
     * in it are replaced.
     */
    private static void saveConfig() {
        StringBuilder sb = new StringBuilder();
        sb.append("# 24/11 : vérification des clients à la connexion (ticket du launcher + mods du manifeste), voir server/verif/Verif.java\n");
        sb.append("# mode : off | journal (on note dans logs/verif.log) | alerte (+ message aux admins) | expulsion (+ déconnexion)\n");
        sb.append("mode=").append(mode.name().toLowerCase(Locale.ROOT)).append('\n');
        sb.append("# manifeste du launcher de CE serveur (mods autorisés)\n");
        sb.append("manifeste=").append(manifestUrl).append('\n');
        sb.append("# clé publique des tickets (api-core)\n");
        sb.append("cle=").append(keyUrl).append('\n');
        sb.append("# secondes laissées au jeu pour envoyer son rapport après la connexion\n");
        sb.append("delai=").append(delaySec).append('\n');
        sb.append("# UUID jamais sanctionnés (notés quand même), séparés par des virgules\n");
        // Exempt UUIDs are joined with commas, the first separator loadConfig accepts.
        sb.append("exemptes=").append(String.join(",", exempt.stream().map(UUID::toString).toList())).append('\n');
        try {
            Files.writeString(configFile(), sb.toString(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            LOG.warn("[Verif] réglages non enregistrés : {}", ex.toString());
        }
    }

    // ── Commandes
    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent e) {
        // Only sources with permission level 3 or higher can see or run any of these commands.
        e.getDispatcher().register(
                Commands.literal("verif").requires(s -> s.hasPermission(3))
                        .executes(c -> {
                            CommandSourceStack src = c.getSource();
                            // Manifest age in whole minutes; -1 means no manifest was ever read.
                            long age = manifestAt == 0 ? -1 : (System.currentTimeMillis() - manifestAt) / 60000;
                            src.sendSuccess(() -> Component.literal("§6Vérification des clients §7: mode §f"
                                    + mode.name().toLowerCase(Locale.ROOT) + "§7, clé " + (key != null ? "§aOK" : "§cabsente")
                                    + "§7, manifeste §f" + allowed.size() + " mods"
                                    + (age >= 0 ? " §7(lu il y a " + age + " min)" : " §c(pas lu)")), false);
                            if (!lastError.isEmpty())
                                src.sendSuccess(() -> Component.literal("§7Dernier souci : §c" + lastError), false);
                            // For each online player: the stored verdict, else "en attente du
                            // rapport" while pending, else "pas vérifié".
                            for (ServerPlayer p : src.getServer().getPlayerList().getPlayers()) {
                                String r = results.getOrDefault(p.getUUID(),
                                        pending.containsKey(p.getUUID()) ? "en attente du rapport" : "pas vérifié");
                                src.sendSuccess(() -> Component.literal(" §f" + p.getGameProfile().getName() + " §7: "
                                        + ("ok".equals(r) ? "§aOK" : r)), false);
                            }
                            // Shows only the five newest journal lines, since recent is kept
                            // newest first.
                            int k = 0;
                            for (String l : recent) {
                                if (k++ >= 5) break;
                                src.sendSuccess(() -> Component.literal(" §8" + l), false);
                            }
                            return 1;
                        })
                        .then(Commands.literal("mode").then(Commands.argument("m", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(List.of("off", "journal", "alerte", "expulsion"), b))
                                .executes(c -> {
                                    try {
                                        // The word is matched case-insensitively against the enum;
                                        // anything else is refused without changing the mode.
                                        mode = Mode.valueOf(StringArgumentType.getString(c, "m").toUpperCase(Locale.ROOT));
                                    } catch (IllegalArgumentException ex) {
                                        c.getSource().sendFailure(Component.literal("Modes : off, journal, alerte, expulsion"));
                                        return 0;
                                    }
                                    // Saved so the new mode survives a restart; this rewrites the
                                    // whole settings file.
                                    saveConfig();
                                    c.getSource().sendSuccess(() -> Component.literal("Vérification des clients : mode " + mode.name().toLowerCase(Locale.ROOT)), true);
                                    return 1;
                                })))
                        .then(Commands.literal("recharger").executes(c -> {
                            // Settings are reread, then the key and manifest are requested again;
                            // the fetch is asynchronous, so the reply can come before they arrive.
                            loadConfig();
                            refresh(true);
                            c.getSource().sendSuccess(() -> Component.literal("Réglages relus ; clé et manifeste redemandés"), true);
                            return 1;
                        }))
        );
    }
}
