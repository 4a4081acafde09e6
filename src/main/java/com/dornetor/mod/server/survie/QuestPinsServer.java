/*
 * Keeps, per player UUID, an ordered list of at most three followed quest ids, saved as JSON in
 * the world folder and mirrored with the web service through SurvieApi. On server start it loads
 * the file, registers the "quest.pin" client handler, catches up on web changes since the saved
 * revision cursor, then pushes every local row back with one PUT. Every 200 ticks a poll fetches
 * newer changes, and applyChanges merges them, saves, and refreshes online players. Player toggles
 * go through onClient into set, which saves, PUTs that player's row and replies with the current
 * list.
 */
package com.dornetor.mod.server.survie;

import com.dornetor.mod.story.StoryNet;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Quêtes actuellement SUIVIES par le joueur (au plus 3), stockées dans le monde
 * et synchronisées dans les deux sens avec l'appli web.
 */
@EventBusSubscriber(modid = "foxdeathmod")
public final class QuestPinsServer {
    private QuestPinsServer() {}
    public static final int MAX = 3;
    private static final String FILE = "dornetor_quetes_suivies.json";
    private static final Gson GSON = new Gson();
    /**
     * Each list is ordered oldest pin first, which the front-of-list eviction in set and
     * applyChanges relies on.
     */
    private static final Map<UUID, List<String>> PINS = new LinkedHashMap<>();
    /**
     * Assigned only in onStarted; file(), revFile() and save() depend on it, so nothing is written
     * to disk before the server has started.
     */
    private static MinecraftServer server;

    private static Path file() { return server.getWorldPath(LevelResource.ROOT).resolve(FILE); }

    @SubscribeEvent
    public static void onStarted(ServerStartedEvent e) {
        // Clearing first drops pins left in these static fields by a previously loaded world
        // before the file is read again.
        server = e.getServer(); PINS.clear();
        StoryNet.HANDLERS.put("quest.pin", QuestPinsServer::onClient);
        try {
            if (Files.exists(file())) {
                Map<String, List<String>> m = GSON.fromJson(Files.readString(file(), StandardCharsets.UTF_8),
                    new TypeToken<Map<String, List<String>>>() {}.getType());
                if (m != null) m.forEach((k, v) -> {
                    // A key that is not a valid UUID is skipped on its own; each list is copied
                    // into an ArrayList so that set() can change it in place.
                    try { PINS.put(UUID.fromString(k), new ArrayList<>(v)); } catch (Exception ignored) {}
                });
            }
        } catch (Exception ex) { LogUtils.getLogger().warn("[Quêtes suivies] lecture impossible", ex); }
        // pin apposé sur le site pendant que le serveur était éteint : on rattrape (curseur gardé).
        try { webRev = Files.exists(revFile()) ? Long.parseLong(Files.readString(revFile()).trim()) : 0L; }
        catch (Exception ex) { webRev = 0L; }
        if (SurvieApi.enabled()) {
            // The startup fetch passes notify=false, and its rows overwrite the local lists before
            // the seed below reads PINS.
            SurvieApi.Result r = SurvieApi.getNow("/quests/pins/changes?since=" + webRev);
            if (r.ok() && r.body() != null && r.body().isJsonObject())
                applyChanges(r.body().getAsJsonObject(), false);
            // seed des données préexistantes vers l'appli
            List<Map<String, Object>> rows = new ArrayList<>();
            // Every local row, including rows just merged from the web, is sent back in a single
            // PUT; nothing is sent when PINS is empty.
            PINS.forEach((k, v) -> rows.add(SurvieApi.obj("uuid", k.toString(), "pins", v)));
            if (!rows.isEmpty()) SurvieApi.write("PUT", "/quests/pins", SurvieApi.obj("rows", rows));
        }
    }

    /** Applique le delta web → serveur. */
    private static synchronized void applyChanges(JsonObject o, boolean notify) {
        // Each row replaces the player's whole list rather than merging, and an empty pin array
        // removes the player; a malformed row throws inside the per-row try and is dropped without
        // affecting the others.
        if (o.has("rows") && o.get("rows").isJsonArray()) {
            for (JsonElement el : o.getAsJsonArray("rows")) try {
                JsonObject r = el.getAsJsonObject();
                UUID u = UUID.fromString(r.get("uuid").getAsString());
                List<String> l = new ArrayList<>();
                // After reading, extra pins are dropped from the front so only the last MAX
                // remain: [a,b,c,d] becomes [b,c,d].
                for (JsonElement q : r.getAsJsonArray("pins")) l.add(q.getAsString());
                while (l.size() > MAX) l.remove(0);
                if (l.isEmpty()) PINS.remove(u); else PINS.put(u, l);
                // Only online players get the refreshed list and the action-bar notice; others
                // receive it from onLogin.
                if (notify && server != null) {
                    ServerPlayer p = server.getPlayerList().getPlayer(u);
                    if (p != null) {
                        send(p);
                        p.displayClientMessage(Component.literal("§6Quêtes suivies mises à jour §7(depuis l'appli)"), true);
                    }
                }
            } catch (Exception ignored) { /* ligne invalide : ignorée */ }
            // The file is saved once per batch, even when every row was rejected.
            save();
        }
        // The cursor only moves forward, so a response with a rev at or below webRev cannot rewind
        // it; the new value goes to revFile so the next start resumes from there.
        if (o.has("rev")) {
            long rev = o.get("rev").getAsLong();
            if (rev > webRev) { webRev = rev;
                try { Files.writeString(revFile(), Long.toString(rev), StandardCharsets.UTF_8); } catch (Exception ignored) {} }
        }
    }

    // ===== Pins posés depuis le SITE =====
    private static final String REV_FILE = "dornetor_quetes_suivies_rev.txt";
    private static Path revFile() { return server.getWorldPath(LevelResource.ROOT).resolve(REV_FILE); }
    /**
     * polling blocks a second request while one is still pending.
     */
    private static long webRev = -1; private static boolean polling;

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post e) {
        // Only ticks where count % 200 == 37 pass, which is once every 200 ticks, about 10 s at 20
        // ticks per second.
        if (server == null || polling || !SurvieApi.enabled() || e.getServer().getTickCount() % 200 != 37) return; // ~10 s
        polling = true;
        // Math.max keeps the since parameter non-negative while webRev is -1; server.execute
        // brings the reply back to the server thread, where applyChanges and the polling reset
        // run.
        SurvieApi.side("GET", "/quests/pins/changes?since=" + Math.max(0, webRev), null)
            .thenAccept(r -> server.execute(() -> { polling = false;
                if (r.ok() && r.body() != null && r.body().isJsonObject())
                    applyChanges(r.body().getAsJsonObject(), true); }));
    }

    private static void save() {
        // Write failures are swallowed, so the in-memory pins remain the reference until the next
        // save succeeds.
        if (server == null) return;
        Map<String, List<String>> m = new LinkedHashMap<>();
        PINS.forEach((k, v) -> m.put(k.toString(), v));
        try { Files.writeString(file(), GSON.toJson(m), StandardCharsets.UTF_8); } catch (Exception ignored) {}
    }

    public static synchronized List<String> of(UUID player) {
        // Returns a copy, so callers cannot change the stored list; an unknown player gets an
        // empty list.
        return new ArrayList<>(PINS.getOrDefault(player, List.of()));
    }

    /** Apposer (on=true, FIFO 3) ou retirer un pin. */
    public static synchronized void set(UUID player, String quest, boolean on) {
        // Removing first moves a re-pinned quest to the newest slot and makes unpinning an absent
        // quest a no-op: [a,b,c] plus d gives [a,b,c,d], then [b,c,d].
        List<String> l = PINS.computeIfAbsent(player, k -> new ArrayList<>());
        l.remove(quest);
        if (on) { l.add(quest); while (l.size() > MAX) l.remove(0); }
        // computeIfAbsent may have just created an empty list, so it is dropped to keep PINS free
        // of empty entries.
        if (l.isEmpty()) PINS.remove(player);
        save();
        if (SurvieApi.enabled()) SurvieApi.write("PUT", "/quests/pins",
            SurvieApi.obj("rows", List.of(SurvieApi.obj("uuid", player.toString(), "pins", of(player)))));
    }

    private static void onClient(ServerPlayer p, String json) {
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            String q = o.get("quest").getAsString();
            // A blank or over-128-character id returns without a reply; a missing "on" means
            // unpin, and a parse error skips set() but still reaches send() below.
            if (q.isBlank() || q.length() > 128) return;
            set(p.getUUID(), q, o.has("on") && o.get("on").getAsBoolean());
        } catch (Exception ignored) {}
        send(p);
    }

    public static void send(ServerPlayer p) {
        JsonArray a = new JsonArray();
        // The payload is {"pins":[...]} in stored order, oldest first.
        for (String q : of(p.getUUID())) a.add(q);
        JsonObject o = new JsonObject(); o.add("pins", a);
        StoryNet.send(p, "quest.pins", o.toString());
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) send(sp);
    }
}
