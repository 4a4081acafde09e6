/*
 * Keeps the admin console in step with the natural dungeons through `SurvieApi`, doing nothing
 * when the API is disabled. At startup it sends the item catalogue, requests the settings and
 * sends the dungeon state. Changes set the `dirty` flag, and the next tick that is a multiple of
 * 40 sends the state again. `syncNow` requests the settings and pending actions. Their callbacks
 * replace the settings cache, queue dungeon mutations on the server thread, and mark the state
 * dirty again.
 */
package com.dornetor.mod.server.survie;

import com.dornetor.mod.dungeon.DungeonTheme;
import com.dornetor.mod.dungeon.NaturalDungeons;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Console admin — donjons naturels.
 *
 *   - au démarrage : pousse le CATALOGUE des objets (pour la composition
 *     des butins côté admin), lit les réglages, puis pousse l'état des
 *     donjons ;
 *   - toutes les 40 ticks : pousse l'état s'il a changé (marqueur
 *     {@link #markDirty()}) ;
 *   - à la demande ({@link #syncNow}) : lit les RÉGLAGES (taille, délai de
 *     réinitialisation, composition des butins), gardés en cache
 *     ({@link #settings(int)}), et applique les ACTIONS demandées par l'admin.
 *
 * Sans API configurée, tout est désactivé.
 */
public final class SurvieDungeons {

    private static final Logger LOG = LogUtils.getLogger();

    /** Réglages admin d'un donjon ({@code Settings.NONE} tant qu'aucun
     *  réglage n'a été lu). */
    public record Settings(int rooms, int resetMinutes, String lootMode, boolean perPlayer,
                           java.util.List<LootEntry> loot) {
        /**
         * Used for any dungeon that has no cached settings: zero rooms, zero reset minutes,
         * "replace" loot mode, not per-player and no loot.
         */
        public static final Settings NONE = new Settings(0, 0, "replace", false, java.util.List.of());
    }

    /** Une entrée de la composition des butins admin. */
    public record LootEntry(String item, int min, int max, double chance) {}

    /** dungeonId → réglages admin. */
    private static final java.util.Map<Integer, Settings> settings = new java.util.HashMap<>();

    private SurvieDungeons() {}

    /** Réglages admin cachés du donjon ({@code Settings.NONE} si jamais lus). */
    public static Settings settings(int id) {
        // Before the first successful settings read, or for an id missing from the last read, this
        // returns NONE.
        synchronized (settings) {
            return settings.getOrDefault(id, Settings.NONE);
        }
    }
    /** État modifié → re-pousser au prochain intervalle. */
    private static boolean dirty;

    /**
     * Only sets the flag. The actual push waits for the next tick that is a multiple of 40.
     */
    public static void markDirty() { dirty = true; }

    public static void onServerStarted(ServerStartedEvent e) {
        if (!SurvieApi.enabled()) return;
        MinecraftServer server = e.getServer();
        // `pullSettings` returns before its request completes, so `pushState` can run before the
        // cache is filled.
        pushCatalog();
        pullSettings();
        pushState(server);
    }

    public static void onServerTick(ServerTickEvent.Post e) {
        if (!SurvieApi.enabled()) return;
        MinecraftServer server = e.getServer();
        int t = server.getTickCount();

        // If `dirty` is set between two multiples of 40, one push happens at the next multiple.
        // Several changes in that window lead to a single push.
        if (dirty && t % 40 == 0) {              // ~2 s, seulement après un changement
            dirty = false;
            pushState(server);
        }
    }

    /** Rafraîchissement immédiat à la demande : réglages, actions puis état. */
    public static void syncNow(MinecraftServer server) {
        if (!SurvieApi.enabled()) return;
        pullSettings();
        pullActions(server);
        // This pushes state at the next interval. `pullActions` marks dirty again once its queued
        // actions have run, which leads to a second push after the dungeons have changed.
        markDirty();
    }

    // --- Poussée ----------------------------------------------------

    private static void pushCatalog() {
        java.util.List<java.util.Map<String, Object>> items = new java.util.ArrayList<>();
        for (net.minecraft.world.item.Item item : BuiltInRegistries.ITEM) {
            net.minecraft.resources.ResourceLocation key = BuiltInRegistries.ITEM.getKey(item);
            // Every registered item except air is sent.
            if (key.getPath().equals("air")) continue;
            // Uses the server's loaded language table, falling back to the description id when no
            // translation exists.
            String name = net.minecraft.locale.Language.getInstance().getOrDefault(item.getDescriptionId());
            items.add(SurvieApi.obj("id", key.toString(), "name", name, "namespace", key.getNamespace()));
        }
        SurvieApi.write("PUT", "/dungeons/items", SurvieApi.obj("items", items));
        LOG.info("[Donjons] catalogue de {} objets envoyé à l'admin", items.size());
    }

    public static void pushState(MinecraftServer server) {
        if (!SurvieApi.enabled()) return;
        java.util.List<java.util.Map<String, Object>> list = new java.util.ArrayList<>();
        for (NaturalDungeons.Dungeon d : NaturalDungeons.all(server)) {
            DungeonTheme t = DungeonTheme.get(server, d.theme);
            list.add(SurvieApi.obj(
                    "id", d.id,
                    "theme", d.theme,
                    "name", (t != null ? t.title() : d.theme)
                            + (d.island != null ? " · " + d.island : ""),
                    "state", d.state,
                    "generation", d.generation,
                    "rooms", d.rooms,
                    "x", d.anchor.getX(), "y", d.anchor.getY(), "z", d.anchor.getZ(),
                    "facing", d.facing.getName(),
                    "demo", d.labels,
                    "closedAt", d.closedAt > 0 ? d.closedAt : null,
                    "dim", d.dim));
        }
        SurvieApi.write("PUT", "/dungeons/sync", SurvieApi.obj("dungeons", list));
    }

    // --- API admin → serveur (réglages + actions) -------------------

    /**
     * Lit les réglages admin et la composition des butins, puis remplace
     * le cache. Un réglage illisible est ignoré.
     */
    private static void pullSettings() {
        // The body of `thenAccept` runs only when the request completes. A failed response, or a
        // body that is not an array, leaves the previous cache untouched.
        SurvieApi.call("GET", "/dungeons/settings", null).thenAccept(r -> {
            if (!r.ok() || r.body() == null || !r.body().isJsonArray()) return;
            java.util.Map<Integer, Settings> next = new java.util.HashMap<>();
            for (JsonElement el : r.body().getAsJsonArray()) {
                try {
                    JsonObject o = el.getAsJsonObject();
                    java.util.List<LootEntry> loot = new java.util.ArrayList<>();
                    if (o.has("loot") && o.get("loot").isJsonArray()) {
                        for (JsonElement le : o.getAsJsonArray("loot")) {
                            JsonObject l = le.getAsJsonObject();
                            loot.add(new LootEntry(
                                    l.get("item").getAsString(),
                                    Math.max(1, l.get("min").getAsInt()),
                                    Math.max(1, l.get("max").getAsInt()),
                                    l.get("chance").getAsDouble()));
                        }
                    }
                    // The id is required, and an entry without it falls into the catch below.
                    // Missing or null rooms and resetMinutes become 0, lootMode becomes "replace",
                    // and a missing or null perPlayer becomes false.
                    next.put(o.get("id").getAsInt(), new Settings(
                            o.has("rooms") && !o.get("rooms").isJsonNull()
                                    ? o.get("rooms").getAsInt() : 0,
                            o.has("resetMinutes") && !o.get("resetMinutes").isJsonNull()
                                    ? o.get("resetMinutes").getAsInt() : 0,
                            o.has("lootMode") && !o.get("lootMode").isJsonNull()
                                    ? o.get("lootMode").getAsString() : "replace",
                            o.has("perPlayer") && !o.get("perPlayer").isJsonNull()
                                    && o.get("perPlayer").getAsBoolean(),
                            java.util.List.copyOf(loot)));
                } catch (Exception ex) {
                    LOG.warn("[Donjons] réglage illisible : {}", el);
                }
            }
            // The whole map is swapped at once, so dungeons missing from the response go back to
            // NONE.
            synchronized (settings) {
                settings.clear();
                settings.putAll(next);
            }
        });
    }

    private static void pullActions(MinecraftServer server) {
        SurvieApi.call("GET", "/dungeons/actions", null).thenAccept(r -> {
            if (!r.ok() || r.body() == null || !r.body().isJsonArray()
                    || r.body().getAsJsonArray().isEmpty()) return;
            // Les mutations des donjons se font dans l'overworld, sur le thread serveur.
            java.util.List<int[]> todo = new java.util.ArrayList<>(); // [dungeonId, code]
            java.util.List<String> names = new java.util.ArrayList<>();
            for (JsonElement el : r.body().getAsJsonArray()) {
                JsonObject o = el.getAsJsonObject();
                String a = o.get("action").getAsString();
                // "ouvrir" maps to 0, "fermer" to 1 and "reset" to 2. Any other action gets -1 and
                // is skipped without being logged.
                int code = a.equals("ouvrir") ? 0 : a.equals("fermer") ? 1
                        : a.equals("reset") ? 2 : -1;
                if (code < 0) continue;
                todo.add(new int[]{o.get("dungeonId").getAsInt(), code});
                names.add(a + " #" + o.get("dungeonId").getAsInt());
            }
            if (todo.isEmpty()) return;
            // The parsed actions are handed to the server thread, so mutations run there in the
            // order they were received.
            server.execute(() -> {
                for (int[] t : todo) {
                    NaturalDungeons.Dungeon d = NaturalDungeons.get(server, t[0]);
                    // An action for a dungeon id that `NaturalDungeons` does not know is skipped,
                    // but it still appears in the logged `names`.
                    if (d == null) continue;
                    switch (t[1]) {
                        case 0 -> NaturalDungeons.setState(server.overworld(), d, "OPEN");
                        case 1 -> NaturalDungeons.setState(server.overworld(), d, "CLOSED");
                        case 2 -> NaturalDungeons.reset(server.overworld(), d);
                        default -> {}
                    }
                }
                LOG.info("[Donjons] actions de l'admin exécutées : {}", names);
                markDirty();
            });
        });
    }
}
