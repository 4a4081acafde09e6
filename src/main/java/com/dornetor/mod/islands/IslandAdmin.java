/*
 * Links the server to a web admin panel through SurvieApi: the server pushes island sheets to PUT
 * /islands/sync and live progress to PUT /islands/status, polls GET /islands/actions, and turns
 * each requested action into a task on a FIFO queue. runQueue starts one task at a time, and only
 * when IslandGen, IslandSites and the reform script are all idle. Per-island progress (placed,
 * herd, sites, purged dungeons) lives in the etat object, which is loaded lazily from etat.json
 * and rewritten whole after each change; the editable settings are the per-island <id>.json sheets
 * read by meta. Pushes happen only when the dirty or statusDirty flags are set, so any change the
 * page must show has to raise one of them.
 */
package com.dornetor.mod.islands;

import com.dornetor.mod.dungeon.DungeonTheme;
import com.dornetor.mod.dungeon.NaturalDungeons;
import com.dornetor.mod.dungeon.atelier.Projets;
import com.dornetor.mod.server.survie.SurvieApi;
import com.dornetor.mod.world.WindowPortals;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * La passerelle entre le serveur et le panneau d'administration : le serveur POUSSE
 * l'état (fiches + progression des générations), le serveur APPLIQUE les actions
 * demandées sur le site (le site n'exécute jamais rien lui-même).
 *   PUT  /islands/sync     → les fiches des îles
 *   PUT  /islands/status   → l'action en cours, la file, le journal, les joueurs sur les îles
 *   GET  /islands/actions  ← régénérer, biomes, bêtes, carte relevée, plantes, lieux,
 *                            nouvelle forme + les réglages d'une fiche
 *
 * Les actions passent par une file FIFO et sont exécutées une par une.
 */
@EventBusSubscriber(modid = "foxdeathmod")
public final class IslandAdmin {

    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Pretty-printed with HTML escaping off, so names holding <, > or & stay as typed in
     * etat.json, the island sheets and index.json.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
    /**
     * Dimension key for the islands' level; herd rotation, playersOn and watchPlayers look only at
     * players in this level, and they see nobody while it is not loaded.
     */
    private static final ResourceKey<Level> Q2 = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse("foxdeathmod:quartier2"));

    /** Les actions posées attendent leur tour : IslandGen ne fait qu'une chose à la fois. */
    private record Task(String action, String id, JsonObject params) {}
    /**
     * Set on the server thread just before the reform script starts and cleared by a task posted
     * back with s.execute when it ends; while it is true runQueue starts nothing, so the generer
     * queued after a reforme waits for the new shape.
     */
    private static volatile boolean reforming;
    /**
     * Waiting tasks in arrival order; queue refuses an action/id pair that is already waiting, and
     * runQueue removes the head only when every worker is idle. In the shown code it is touched
     * from the tick handler and from work posted with s.execute.
     */
    private static final Deque<Task> QUEUE = new ArrayDeque<>();
    /**
     * Journal for the page, newest line first and capped at 30 by log; guarded by its own monitor
     * because pushStatus copies it.
     */
    private static final Deque<String> LOGS = new ArrayDeque<>();
    /** État des îles : lu depuis etat.json, créé s'il est absent. */
    private static JsonObject etat;
    /**
     * Marks sheet data as changed; onTick consumes it at most once every 40 ticks, so a burst of
     * edits becomes one upload. It starts true so that the first eligible tick uploads every
     * sheet.
     */
    private static volatile boolean dirty = true;
    /**
     * Same scheme for the status payload, checked every 20 ticks; queue, log, player changes and
     * the house list all set it.
     */
    private static volatile boolean statusDirty = true;
    /**
     * True while a GET for actions is in flight, so a slow reply never overlaps a second poll; the
     * completion callback clears it whatever the outcome.
     */
    private static boolean pulling;

    private IslandAdmin() {}

    // --- minuterie ------------------------------------------------------------

    /** Au démarrage : l'état est relu depuis le disque. */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent e) {
        // Dropping the cached object makes the next call reread etat.json instead of reusing an
        // object loaded earlier in the same JVM.
        etat = null;
        purged = null;
        // Loads at once, so a missing or unreadable file is created now rather than on the first
        // admin action.
        etat(e.getServer());
        dirty = true;
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post e) {
        MinecraftServer s = e.getServer();
        // All periods derive from the tick count, and the offsets (600, 50, 300, 0, 20, 10) keep
        // the jobs off the same ticks; for example, herd rotation runs at ticks 600, 1800, 3000
        // and so on.
        int t = s.getTickCount();
        runQueue(s);                               // file FIFO : le tour de l'action
        if (t % 1200 == 600) rotateHerds(s);       // ~toutes les minutes : rotations des bêtes
        if (t % 100 == 50) watchPlayers(s);        // ~toutes les 5 s : qui est sur quelle île
        if (t % 600 == 300) refreshMaisons(s);     // ~30 s : état des maisons des thèmes
        // Everything below talks to the site; queue processing, herd rotation, the player watch
        // and the house refresh above keep running when the link is disabled.
        if (!SurvieApi.enabled()) return;
        if (t % 200 == 0 && !pulling) pullActions(s);      // les actions posées sur le site
        if ((IslandGen.busy() || IslandSites.busy()) && t % 40 == 0) statusDirty = true;  // relève de % en cours
        // The flag is cleared before the upload, so an edit made during it schedules another; a
        // sheet push always re-sends the status too.
        if (dirty && t % 40 == 20) { dirty = false; pushSheets(s); statusDirty = true; }
        // Offset 10 against 20 for sheets means a status push never lands on the same tick as a
        // sheet push.
        if (statusDirty && t % 20 == 10) { statusDirty = false; pushStatus(); }
    }

    /** Appelé par IslandGen quand une tâche finit : on l'écrit au journal et on note l'île posée ou effacée. */
    static void onJobDone(MinecraftServer s, String id, String action, boolean ok, String msg) {
        log(action + " " + id + " : " + msg);
        // Only a successful generer or effacer changes the placed flag; a failure or any other
        // action only reaches the journal, while dirty is set in every case.
        if (ok && action.equals("generer")) setPosed(s, id, true);
        if (ok && action.equals("effacer")) setPosed(s, id, false);
        dirty = true;
    }

    /** Appelé par IslandGen quand des bêtes viennent d'être posées : note le groupe et l'heure. */
    static void herdPlaced(MinecraftServer s, String id, int group) {
        // entry creates the island's record if it is missing. The stored group is what rotateHerds
        // compares with herdGroupNow, so recording it here stops the next rotation check from
        // redoing the same group.
        JsonObject o = entry(s, id);
        o.addProperty("herd", group);
        o.addProperty("herdAt", System.currentTimeMillis());
        saveEtat(s);
    }

    // --- lieux des îles -------------------------------------------------------

    /** Les lieux générés d'une île (null s'ils ne le sont pas encore). */
    static JsonObject sites(MinecraftServer s, String id) {
        JsonObject o = etat(s).getAsJsonObject(id);
        // Returns null when the island has no record, no sites key, or a value that is not an
        // object there; otherwise it returns the live object held in etat, so any edit to it is
        // saved with the next saveEtat.
        return o != null && o.has("sites") && o.get("sites").isJsonObject() ? o.getAsJsonObject("sites") : null;
    }

    /** Note les lieux posés (ou null pour les retirer). */
    static void setSites(MinecraftServer s, String id, JsonObject sites) {
        JsonObject o = entry(s, id);
        // Removing the key makes sites() return null again, which lets queueAllSites pick the
        // island up once more.
        if (sites == null) o.remove("sites"); else o.add("sites", sites);
        saveEtat(s);
        dirty = true;
    }

    /** Génération des lieux notée pour l'île (0 : jamais). */
    static int sitesGen(MinecraftServer s, String id) {
        JsonObject o = etat(s).getAsJsonObject(id);
        // A missing record or a missing key both read as generation 0.
        return o != null && o.has("sitesGen") ? o.get("sitesGen").getAsInt() : 0;
    }

    /**
     * Kept in etat only, and dirty is not raised, because pushSheets does not send this value.
     */
    static void setSitesGen(MinecraftServer s, String id, int gen) {
        entry(s, id).addProperty("sitesGen", gen);
        saveEtat(s);
    }

    // --- donjons retirés ----------------------------------------------------

    /** Marque un donjon comme retiré du monde. */
    static void purgeDungeon(MinecraftServer s, int id) {
        // Purged dungeon ids are stored under the reserved _purge key, next to the island records
        // in etat; campIslands passes over it because it has no sites key.
        JsonObject p = etat(s).has("_purge") ? etat(s).getAsJsonObject("_purge") : new JsonObject();
        JsonArray a = p.has("donjons") ? p.getAsJsonArray("donjons") : new JsonArray();
        // An id purged twice appears twice in the array; the lookup set built by dungeonPurged
        // absorbs the duplicate.
        a.add(id);
        p.add("donjons", a);
        etat(s).add("_purge", p);
        // Drops the cached set so that dungeonPurged rebuilds it from the updated array on its
        // next call.
        purged = null;
        saveEtat(s);
    }

    /**
     * Cache of the _purge.donjons ids; null means it must be rebuilt from etat.
     */
    private static Set<Integer> purged;
    /** Le donjon a-t-il été retiré du monde ? */
    static boolean dungeonPurged(MinecraftServer s, int id) {
        // Built once from etat and then reused until purgeDungeon clears it; when the array is
        // absent the set is empty and every lookup returns false.
        if (purged == null) {
            Set<Integer> set = new HashSet<>();
            JsonObject e = etat(s);
            if (e.has("_purge") && e.getAsJsonObject("_purge").has("donjons"))
                for (JsonElement x : e.getAsJsonObject("_purge").getAsJsonArray("donjons")) set.add(x.getAsInt());
            purged = set;
        }
        return purged.contains(id);
    }

    // --- camps des mobs ----------------------------------------------------------

    /** Les îles dont le lieu est un camp, un village, un bourg ou une forteresse. */
    static List<String> campIslands(MinecraftServer s) {
        // Scans the etat records rather than the island folder, so only islands with a recorded
        // sites object can count.
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, JsonElement> en : etat(s).entrySet()) {
            if (!en.getValue().isJsonObject()) continue;
            JsonObject o = en.getValue().getAsJsonObject();
            // The sites object must hold a site entry whose kind is one of the four listed values;
            // an island whose sites object has no site entry is skipped.
            if (o.has("sites") && o.getAsJsonObject("sites").has("site")
                    && List.of("camp", "village", "bourg", "forteresse").contains(
                            o.getAsJsonObject("sites").getAsJsonObject("site").get("kind").getAsString()))
                out.add(en.getKey());
        }
        return out;
    }

    /** Écrit dans le journal de l'admin. */
    static void logLine(String line) { log(line); }

    /** Régénère une île : on efface, on repose. */
    public static void queueRegen(MinecraftServer s, String id) {
        // Two separate tasks, erase first. The generer proceeds only if a successful erase cleared
        // the placed flag through onJobDone; otherwise it logs that the island is already placed.
        // Calling this twice in a row still leaves one task of each kind, because queue drops
        // duplicates.
        queue("effacer", id);
        queue("generer", id);
    }

    /** Change le thème (donjon) d'une île ; redo : reposer les lieux si besoin. */
    public static void setTheme(MinecraftServer s, String id, String theme, boolean redo) {
        JsonObject p = new JsonObject();
        p.addProperty("theme", theme);
        // _noRedo is a marker read only by applySheet; it never reaches the sheet, since
        // applySheet copies known fields one by one.
        if (!redo) p.addProperty("_noRedo", true);
        applySheet(s, id, p);
    }

    /** Poser les lieux d'une île. */
    public static void queueSites(MinecraftServer s, String id) {
        queue("lieux", id);
    }

    /** Les lieux sur toutes les îles posées de type donjon ou ressources qui n'en ont pas encore. */
    public static int queueAllSites(MinecraftServer s) {
        // Counts every island for which a lieux task was requested, including one whose task was
        // already waiting and so was not added again.
        int n = 0;
        for (String i : IslandGen.allIds(s)) {
            // Only placed islands with no recorded sites, and only when their sheet's kind is
            // donjon or ressources; a missing or unreadable sheet gives the kind "" and the island
            // is skipped.
            if (posed(s, i) && sites(s, i) == null) {
                JsonObject m = meta(s, i);
                String k = m == null ? "" : str(m, "kind", "");
                if (k.equals("donjon") || k.equals("ressources")) { queue("lieux", i); n++; }
            }
        }
        log("poser les lieux partout : " + n + " îles en file");
        return n;
    }

    // --- état, enregistré à côté des îles (etat.json) -----------------

    private static JsonObject etat(MinecraftServer s) {
        // Cached after the first load. Any failure in reading or parsing — a missing file, bad
        // JSON, or a root that is not an object — lands in the catch and builds a new state.
        if (etat != null) return etat;
        Path f = IslandGen.folder(s).resolve("etat.json");
        try {
            etat = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception ex) {
            etat = new JsonObject();
            // premier passage : ce qui est dans le monde est posé, on le note une fois pour toutes
            if (Files.exists(IslandGen.folder(s))) {
                for (String id : IslandGen.allIds(s)) {
                    JsonObject o = new JsonObject();
                    o.addProperty("posed", true);
                    o.addProperty("at", System.currentTimeMillis());
                    etat.add(id, o);
                }
                saveEtat(s);
                LOG.info("[Îles] état créé : {} îles notées posées", etat.size());
            }
        }
        return etat;
    }

    /**
     * Creates an empty record for an unknown id so that callers can write into it; the object
     * returned is the one stored in etat.
     */
    private static JsonObject entry(MinecraftServer s, String id) {
        JsonObject all = etat(s);
        if (!all.has(id)) all.add(id, new JsonObject());
        return all.getAsJsonObject(id);
    }

    private static boolean posed(MinecraftServer s, String id) {
        JsonObject o = etat(s).getAsJsonObject(id);
        // No record or no key means not placed.
        return o != null && o.has("posed") && o.get("posed").getAsBoolean();
    }

    private static void setPosed(MinecraftServer s, String id, boolean on) {
        JsonObject o = entry(s, id);
        o.addProperty("posed", on);
        o.addProperty("at", System.currentTimeMillis());
        // Erasing also drops the recorded herd, so the sheet shows -1 and an old group index
        // cannot match the new placement.
        if (!on) o.remove("herd");
        saveEtat(s);
    }

    private static void saveEtat(MinecraftServer s) {
        // Does nothing until etat has been loaded, so an early call cannot replace the file with
        // an empty object.
        if (etat == null) return;
        try {
            Path f = IslandGen.folder(s).resolve("etat.json");
            // d'abord le fichier terminé à côté, puis un changement d'un coup : d'où qu'on lise, en pleine écriture, c'est l'ancien ou le nouveau
            Path tmp = f.resolveSibling("etat.json.part");
            Files.writeString(tmp, GSON.toJson(etat), StandardCharsets.UTF_8);
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception ex) {
            // A failure is only logged; the in-memory state stays as it is, and the next save
            // rewrites the whole file.
            LOG.warn("[Îles] état non enregistré : {}", ex.toString());
        }
    }

    /** Réglages déposés avec l'île (peut être null). */
    private static JsonObject meta(MinecraftServer s, String id) {
        // Rereads the sheet from disk on every call, with no cache; any read or parse error gives
        // null, which callers treat as an unknown island.
        try {
            return JsonParser.parseString(
                    Files.readString(IslandGen.folder(s).resolve(id + ".json"), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception ex) { return null; }
    }

    // --- fiches et avancement POUSSÉS SUR LE SITE --------------------------------

    /** La fiche de chaque île : les réglages déposés avec l'île + l'avancement noté. */
    private static void pushSheets(MinecraftServer s) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String id : IslandGen.allIds(s)) {
            JsonObject m = meta(s, id);
            // Islands whose sheet cannot be read are left out of the upload entirely.
            if (m == null) continue;
            JsonObject st = etat(s).getAsJsonObject(id);
            Map<String, Object> o = new HashMap<>();
            o.put("id", id);
            o.put("name", str(m, "name", id));
            o.put("kind", str(m, "kind", "ressources"));
            // A JSON null level becomes 0, while a null theme stays null in the payload.
            o.put("level", m.has("level") && !m.get("level").isJsonNull() ? m.get("level").getAsInt() : 0);
            o.put("theme", m.has("theme") && !m.get("theme").isJsonNull() ? m.get("theme").getAsString() : null);
            JsonArray c = m.getAsJsonArray("center");
            o.put("x", c.get(0).getAsInt());
            o.put("z", c.get(1).getAsInt());
            o.put("x0", m.get("x0").getAsInt());
            o.put("z0", m.get("z0").getAsInt());
            o.put("w", m.get("w").getAsInt());
            o.put("h", m.get("h").getAsInt());
            o.put("top", m.has("top") ? m.get("top").getAsInt() : 0);
            o.put("land", m.has("land") ? m.get("land").getAsInt() : 0);
            o.put("shape", str(m, "shape", ""));
            o.put("shapeName", str(m, "shapeName", ""));
            List<Map<String, Object>> biomes = new ArrayList<>();
            JsonArray bi = m.has("biomes") ? m.getAsJsonArray("biomes") : new JsonArray();
            JsonArray bn = m.has("biomeNames") ? m.getAsJsonArray("biomeNames") : new JsonArray();
            // Biome ids and names are paired by index; when biomeNames is shorter, the id doubles
            // as the name. For example, three ids and two names give the third biome its id as its
            // name.
            for (int i = 0; i < bi.size(); i++)
                biomes.add(SurvieApi.obj("id", bi.get(i).getAsString(), "name",
                        i < bn.size() ? bn.get(i).getAsString() : bi.get(i).getAsString()));
            o.put("biomes", biomes);
            List<String> rot = new ArrayList<>();
            if (m.has("rotation")) for (JsonElement g : m.getAsJsonArray("rotation")) rot.add(g.getAsString());
            o.put("rotation", rot);
            // A sheet without rotDays is reported with 7.
            o.put("rotDays", m.has("rotDays") ? m.get("rotDays").getAsInt() : 7);
            // herdNow is the group the rotation calls for at this moment, and herd is the group
            // last placed (-1 if none); when the two differ, rotateHerds will act once a player is
            // on the island.
            o.put("herdNow", IslandGen.herdGroupNow(m));
            o.put("herd", st != null && st.has("herd") ? st.get("herd").getAsInt() : -1);
            o.put("later", m.has("later") && m.get("later").getAsBoolean());
            o.put("note", str(m, "note", ""));
            o.put("text", str(m, "text", ""));
            // Only the counts of caves and of each slot list are sent; a slot value that is not an
            // array counts as 0.
            o.put("caves", m.has("caves") ? m.getAsJsonArray("caves").size() : 0);
            Map<String, Object> slots = new HashMap<>();
            if (m.has("slots") && m.get("slots").isJsonObject())
                for (Map.Entry<String, JsonElement> en : m.getAsJsonObject("slots").entrySet())
                    slots.put(en.getKey(), en.getValue().isJsonArray() ? en.getValue().getAsJsonArray().size() : 0);
            o.put("slots", slots);
            o.put("posed", st != null && st.has("posed") && st.get("posed").getAsBoolean());
            o.put("posedAt", st != null && st.has("at") ? st.get("at").getAsLong() : null);
            // lieux posés + état courant du donjon ("GONE" s'il n'existe plus)
            JsonObject si = st != null && st.has("sites") && st.get("sites").isJsonObject()
                    ? st.getAsJsonObject("sites").deepCopy() : null;
            // The deep copy lets the dungeon state be added for the page without writing it into
            // the stored etat record.
            if (si != null && si.has("dungeon")) {
                NaturalDungeons.Dungeon dg = NaturalDungeons.get(s, si.getAsJsonObject("dungeon").get("id").getAsInt());
                // GONE when NaturalDungeons no longer knows the id; otherwise its current state.
                si.getAsJsonObject("dungeon").addProperty("state", dg == null ? "GONE" : dg.state);
            }
            o.put("sites", si);
            list.add(o);
        }
        SurvieApi.write("PUT", "/islands/sync", SurvieApi.obj("islands", list));
    }

    private static String str(JsonObject m, String k, String def) {
        // A missing key and a JSON null both give the default; any other value goes through
        // getAsString, so a number comes back as text.
        return m.has(k) && !m.get(k).isJsonNull() ? m.get(k).getAsString() : def;
    }

    /** Applique une fiche modifiée sur le site (seuls les champs envoyés changent). */
    private static void applySheet(MinecraftServer s, String id, JsonObject p) {
        // Only fields present in p are written, and any other key in p is ignored.
        Path f = IslandGen.folder(s).resolve(id + ".json");
        JsonObject m = meta(s, id);
        // An unreadable sheet ends the call with a journal line, and dirty is not raised.
        if (m == null) { log("fiche " + id + " : île inconnue"); return; }
        List<String> changed = new ArrayList<>();
        if (p.has("name")) { m.addProperty("name", p.get("name").getAsString()); changed.add("nom"); IslandAreas.reload(); }
        if (p.has("level")) { m.addProperty("level", p.get("level").getAsInt()); changed.add("niveau"); }
        if (p.has("kind")) { m.addProperty("kind", p.get("kind").getAsString()); changed.add("type"); }
        // A null theme is stored as JSON null rather than removed, so pushSheets then reports it
        // as null.
        if (p.has("theme")) { m.add("theme", p.get("theme").isJsonNull() ? JsonNull.INSTANCE : p.get("theme")); changed.add("donjon"); }
        if (p.has("biomes")) {
            // Ids and names are rebuilt together so that their indexes stay paired; each entry
            // must have an id, and the name defaults to the id.
            JsonArray ids = new JsonArray(), names = new JsonArray();
            for (JsonElement e : p.getAsJsonArray("biomes")) {
                JsonObject b = e.getAsJsonObject();
                ids.add(b.get("id").getAsString());
                names.add(b.has("name") ? b.get("name").getAsString() : b.get("id").getAsString());
            }
            m.add("biomes", ids);
            m.add("biomeNames", names);
            changed.add("biomes");
        }
        if (p.has("rotation")) { m.add("rotation", p.getAsJsonArray("rotation")); changed.add("bêtes"); }
        if (p.has("rotDays")) { m.addProperty("rotDays", p.get("rotDays").getAsInt()); changed.add("rotation"); }
        if (p.has("later")) { m.addProperty("later", p.get("later").getAsBoolean()); changed.add("plus tard"); }
        if (p.has("note")) { m.addProperty("note", p.get("note").getAsString()); changed.add("note"); }
        // un donjon posé au monde prend le nouveau thème : on reposera les lieux
        boolean redo = !p.has("_noRedo") && (p.has("theme") || p.has("kind") || p.has("level")) && posed(s, id)
                && ("donjon".equals(str(m, "kind", "")) || (sites(s, id) != null && sites(s, id).has("dungeon")));
        try {
            // Written beside the sheet and then moved over it in one step, so a reader gets either
            // the old sheet or the new one.
            Path tmp = f.resolveSibling(id + ".json.part");
            Files.writeString(tmp, GSON.toJson(m), StandardCharsets.UTF_8);
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            // l'index des îles suit le nom et le type ; les joueurs en créatif reçoivent les nouveaux repères
            if (p.has("name") || p.has("kind")) {
                Path idx = IslandGen.folder(s).resolve("index.json");
                JsonArray all = JsonParser.parseString(Files.readString(idx, StandardCharsets.UTF_8)).getAsJsonArray();
                for (JsonElement e : all) {
                    JsonObject o = e.getAsJsonObject();
                    if (!id.equals(o.get("id").getAsString())) continue;
                    if (p.has("name")) o.addProperty("name", p.get("name").getAsString());
                    if (p.has("kind")) o.addProperty("kind", p.get("kind").getAsString());
                }
                Path tmp2 = idx.resolveSibling("index.json.part");
                Files.writeString(tmp2, GSON.toJson(all), StandardCharsets.UTF_8);
                Files.move(tmp2, idx, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                // Creative players are sent the markers again so that the new name or kind shows
                // without a reconnect.
                for (ServerPlayer sp : s.getPlayerList().getPlayers())
                    if (sp.isCreative()) WindowPortals.sendMarkers(sp);
            }
            log("fiche " + id + " : " + String.join(", ", changed));
            // The new lieux pass is queued only after the sheet and index were written without
            // error.
            if (redo) { queue("lieux", id); log("lieux " + id + " : à reposer (donjon changé)"); }
        } catch (Exception ex) { log("fiche " + id + " : non enregistrée (" + ex + ")"); }
        dirty = true;
    }

    // --- actions posées sur le site ----------------------------------------------

    private static void pullActions(MinecraftServer s) {
        // Set before the request so the next poll is skipped until the callback clears it.
        pulling = true;
        SurvieApi.call("GET", "/islands/actions", null).whenComplete((r, err) -> {
            pulling = false;
            // A transport error, a reply that is not ok, or a body that is not a non-empty array
            // ends this poll quietly.
            if (err != null || r == null || !r.ok() || r.body() == null || !r.body().isJsonArray()
                    || r.body().getAsJsonArray().isEmpty()) return;
            JsonArray list = r.body().getAsJsonArray();
            // The list is applied through s.execute so that queue and state changes happen on the
            // server thread; one unreadable entry is logged and skipped, and the rest still run.
            s.execute(() -> {
                for (JsonElement el : list) {
                    try { apply(s, el.getAsJsonObject()); }
                    catch (Exception ex) { LOG.warn("[Îles] action illisible : {} ({})", el, ex.toString()); }
                }
                statusDirty = true;
            });
        });
    }

    private static void apply(MinecraftServer s, JsonObject a) {
        String action = a.get("action").getAsString();
        // A missing island, or one given as JSON null, gives a null id, and every per-island case
        // below then does nothing.
        String id = a.has("island") && !a.get("island").isJsonNull() ? a.get("island").getAsString() : null;
        String by = a.has("by") ? a.get("by").getAsString() : "";
        LOG.info("[Îles] action de l'admin : {} {} ({})", action, id == null ? "" : id, by);
        switch (action) {
            case "fiche" -> { if (id != null) applySheet(s, id, a.getAsJsonObject("params")); }
            case "generer" -> { if (id != null) queue("generer", id); }
            case "effacer" -> { if (id != null) queue("effacer", id); }
            // Same pair of tasks as queueRegen: erase first, then place.
            case "regenerer" -> { if (id != null) { queue("effacer", id); queue("generer", id); } }
            case "biomes" -> { if (id != null) queue("biomes", id); }
            case "betes" -> { if (id != null) queue("betes", id); }
            case "carte" -> { if (id != null) queue("carte", id); }
            case "plantes" -> { if (id != null) queue("plantes", id); }
            case "lieux" -> { if (id != null) queue("lieux", id); }
            case "tout_lieux" -> { queueAllSites(s); }
            // Missing or non-object params become an empty object, so the script then runs with no
            // options.
            case "reforme" -> { if (id != null)
                reforme(s, id, a.has("params") && a.get("params").isJsonObject() ? a.getAsJsonObject("params") : new JsonObject()); }
            case "tout_generer" -> {
                int n = 0;
                for (String i : IslandGen.allIds(s))
                    if (!posed(s, i) && !later(s, i)) { queue("generer", i); n++; }
                log("générer les îles à poser : " + n + " en file");
            }
            case "reset_monde" -> {
                int e = 0, g = 0;
                // All erasures are queued before any placement. With 10 placed islands and 12 not
                // set aside, the queue gets 10 effacer followed by 12 generer. An island that is
                // set aside but placed is erased and not placed again.
                for (String i : IslandGen.allIds(s)) if (posed(s, i)) { queue("effacer", i); e++; }
                for (String i : IslandGen.allIds(s)) if (!later(s, i)) { queue("generer", i); g++; }
                log("REMISE À ZÉRO du monde : " + e + " îles à effacer puis " + g + " à poser (" + by + ")");
            }
            case "annuler" -> {
                int n = QUEUE.size();
                // Waiting tasks are dropped and IslandGen is asked to stop; a running IslandSites
                // job or reform script is not touched here.
                QUEUE.clear();
                boolean had = IslandGen.busy();
                IslandGen.cancel();
                log("arrêt : " + n + " en file retirées" + (had ? ", île en cours arrêtée (ce qui est posé reste)" : ""));
            }
            default -> LOG.warn("[Îles] action inconnue : {}", action);
        }
    }

    /** L'île est rangée pour plus tard (ignorée par « tout générer » et la remise à zéro). */
    private static boolean later(MinecraftServer s, String id) {
        // Reads the sheet each time; an unreadable sheet counts as not set aside.
        JsonObject m = meta(s, id);
        return m != null && m.has("later") && m.get("later").getAsBoolean();
    }

    // --- la file des actions -----------------------------------------------------

    /** Pose une action sur la file (pas deux fois la même dans la file). */
    private static void queue(String action, String id) { queue(action, id, null); }

    private static void queue(String action, String id, JsonObject params) {
        // An equal action/id pair that is already waiting makes this a no-op even if its params
        // differ; the running task has already left QUEUE, so the same pair can be queued again
        // while it runs.
        for (Task t : QUEUE) if (t.action.equals(action) && t.id.equals(id)) return;
        QUEUE.add(new Task(action, id, params));
        statusDirty = true;
    }

    /** Nouvelle forme : l'île est effacée si elle est posée, recalculée avec les nouveaux réglages, puis reposée. */
    public static void reforme(MinecraftServer s, String id, JsonObject params) {
        // Three tasks in order: effacer (only when placed), reforme with its params, then generer;
        // the reforming flag keeps the final generer from starting before the script ends.
        QUEUE.removeIf(w -> w.action.equals("generer") && w.id.equals(id));
        if (posed(s, id)) queue("effacer", id);
        queue("reforme", id, params);
        queue("generer", id);
        log("nouvelle forme pour " + id + " : " + params + " (effacement, calcul, pose)");
    }

    /** Lance le script de nouvelle forme avec les réglages demandés (hors du thread du serveur). */
    private static void runReforme(MinecraftServer s, Task t) {
        Path tools = s.getServerDirectory().toAbsolutePath().resolve("outils-iles").normalize();
        Path script = tools.resolve("ile_reforme.py");
        // A missing script ends the task with a journal line, and the queue is free again on the
        // next tick.
        if (!Files.exists(script)) {
            log("nouvelle forme " + t.id + " : script absent (" + script + ")");
            return;
        }
        // The script gets the absolute islands folder and the island id, and runs with outils-iles
        // as its working directory.
        List<String> cmd = new ArrayList<>(List.of(
                "python3", script.toString(), IslandGen.folder(s).toAbsolutePath().normalize().toString(), t.id));
        JsonObject p = t.params == null ? new JsonObject() : t.params;
        // Only these five keys are forwarded, each as --key value, and null or blank ones are
        // dropped. For example, {forme:"x", taille:"", graine:42} gives --forme x --graine 42.
        for (String k : new String[] { "forme", "relief", "taille", "grottes", "graine" })
            if (p.has(k) && !p.get(k).isJsonNull() && !p.get(k).getAsString().isBlank()) {
                cmd.add("--" + k);
                cmd.add(p.get(k).getAsString());
            }
        // Set before the async start so that the next tick's runQueue already waits.
        reforming = true;
        CompletableFuture.runAsync(() -> {
            String out;
            try {
                Process pr = new ProcessBuilder(cmd).directory(tools.toFile())
                        .redirectErrorStream(true).start();
                // stderr is merged into stdout and read to the end; only the last line of that
                // output is kept for the journal.
                CompletableFuture<String> rd = CompletableFuture.supplyAsync(() -> {
                    try { return new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim(); }
                    catch (Exception e) { return ""; }
                });
                // A false result from the 180-second wait prefixes the message with the timeout
                // note.
                boolean done = pr.waitFor(180, TimeUnit.SECONDS);
                if (!done) pr.destroyForcibly();
                String all = rd.join();
                String[] lines = all.split("\n");
                out = (done ? "" : "délai dépassé · ") + lines[lines.length - 1];
            } catch (Exception ex) {
                out = "erreur " + ex;
            }
            String fo = out;
            // Back on the server thread the flag is cleared and both pushes are marked, since the
            // script may have rewritten the island's sheet.
            s.execute(() -> {
                reforming = false;
                dirty = true;
                statusDirty = true;
                log("nouvelle forme " + t.id + " : " + fo);
            });
        });
    }

    /** Une action à la fois, dans l'ordre. */
    private static void runQueue(MinecraftServer s) {
        // Nothing starts while the queue is empty or any worker is busy, which is what keeps the
        // tasks strictly one at a time.
        if (QUEUE.isEmpty() || IslandGen.busy() || IslandSites.busy() || reforming) return;
        // The task is removed before it runs, so a refused or failing task is not retried.
        Task t = QUEUE.poll();
        statusDirty = true;
        CommandSourceStack src = s.createCommandSourceStack().withSuppressedOutput();
        if (t.action.equals("generer") || t.action.equals("effacer")) {
            // Players standing on the island are warned and named in the journal, but the task
            // still goes ahead.
            List<ServerPlayer> on = playersOn(s, t.id);
            if (!on.isEmpty()) {
                List<String> names = new ArrayList<>();
                for (ServerPlayer p : on) {
                    names.add(p.getGameProfile().getName());
                    p.displayClientMessage(Component.literal(t.action.equals("effacer")
                            ? "§eCette île est effacée par un admin : tu seras poussé sur le côté"
                            : "§eCette île est reposée par un admin : tu seras poussé sur le côté"), true);
                }
                log((t.action.equals("effacer") ? "effacer " : "générer ") + t.id + " : sur l'île en ce moment : " + String.join(", ", names));
            }
        }
        try {
            switch (t.action) {
                case "generer" -> {
                    if (posed(s, t.id)) { log("générer " + t.id + " : déjà posée (« Régénérer » pour la refaire)"); return; }
                    // A result of 0 is logged as a refusal; the outcome of an accepted job is
                    // reported later through onJobDone.
                    if (IslandGen.generate(src, t.id) == 0) log("générer " + t.id + " : refusé");
                }
                case "effacer" -> { if (IslandGen.erase(src, t.id) == 0) log("effacer " + t.id + " : refusé"); }
                case "biomes" -> {
                    if (!posed(s, t.id)) { log("biomes " + t.id + " : île pas posée (la fiche servira à la génération)"); return; }
                    if (IslandGen.repaint(src, t.id) == 0) log("biomes " + t.id + " : refusé");
                }
                case "betes" -> {
                    if (!posed(s, t.id)) { log("bêtes " + t.id + " : île pas posée"); return; }
                    // Clears the current animals and places them again with group -1 as the
                    // argument.
                    int gone = IslandGen.clearHerd(s, t.id);
                    int n = IslandGen.herd(s, t.id, -1);
                    log("bêtes " + t.id + " : " + gone + " retirées, " + n + " posées");
                    dirty = true;
                }
                case "carte" -> log("carte " + t.id + " : " + IslandGen.mapScan(s, t.id) + " tronçons relevés");
                case "lieux" -> {
                    if (!posed(s, t.id)) { log("lieux " + t.id + " : île pas posée (ils viendront avec la génération)"); return; }
                    // The callback sets dirty when the sites job finishes, so the sheets are
                    // pushed with the new sites.
                    if (!IslandSites.start(s, t.id, () -> dirty = true)) log("lieux " + t.id + " : refusé");
                }
                case "plantes" ->
                        log("plantes " + t.id + " : semées sur " + IslandGen.plants(s, t.id) + " tronçons");
                // Only starts the script; the queue stays blocked by reforming until it ends.
                case "reforme" -> runReforme(s, t);
            }
        } catch (Exception ex) {
            // An exception is logged against the task, and the queue carries on with the next task
            // on a later tick.
            log(t.action + " " + t.id + " : erreur " + ex);
        }
    }

    // --- rotation des bêtes ------------------------------------------------------

    /** Change le groupe de bêtes des îles en rotation quand il le faut, seulement si un joueur est sur l'île. */
    private static void rotateHerds(MinecraftServer s) {
        // Rotation waits while a generation or sites job runs, and it is skipped entirely when
        // nobody is in the islands' level.
        if (IslandGen.busy() || IslandSites.busy()) return;
        ServerLevel lv = s.getLevel(Q2);
        if (lv == null || lv.players().isEmpty()) return;
        for (String id : IslandGen.allIds(s)) {
            if (!posed(s, id)) continue;
            JsonObject m = meta(s, id);
            // Islands with fewer than two groups never rotate.
            if (m == null || !m.has("rotation") || m.getAsJsonArray("rotation").size() < 2) continue;
            int now = IslandGen.herdGroupNow(m);
            JsonObject st = etat(s).getAsJsonObject(id);
            int cur = st != null && st.has("herd") ? st.get("herd").getAsInt() : -1;
            if (now == cur) continue;   // déjà le bon groupe
            int x0 = m.get("x0").getAsInt(), z0 = m.get("z0").getAsInt();
            int w = m.get("w").getAsInt(), h = m.get("h").getAsInt();
            boolean someone = false;
            // The inside test is strict: with x0=100 and w=50, only 100<x<150 counts. Spectators
            // count here, unlike in playersOn.
            for (ServerPlayer p : lv.players())
                if (p.getX() > x0 && p.getX() < x0 + w && p.getZ() > z0 && p.getZ() < z0 + h) { someone = true; break; }
            if (!someone) continue;     // personne sur l'île : on attend
            try {
                int gone = IslandGen.clearHerd(s, id);
                int n = IslandGen.herd(s, id, now);
                // The group is shown 1-based in the journal, so index 0 reads as group 1.
                log("rotation des bêtes " + id + " : groupe " + (now + 1) + " (" + gone + " retirées, " + n + " posées)");
                dirty = true;
            } catch (Exception ex) { LOG.warn("[Îles] rotation {} : {}", id, ex.toString()); }
        }
    }

    // --- qui est sur quelle île (pour la page) ----------------------------------------

    /** Boîte (x0, z0, w, h) de chaque île, relue au plus toutes les minutes. */
    private static final Map<String, int[]> BOUNDS = new HashMap<>();
    /**
     * Time of the last rebuild of BOUNDS, in epoch milliseconds.
     */
    private static long boundsAt;

    private static Map<String, int[]> bounds(MinecraftServer s) {
        long now = System.currentTimeMillis();
        // The cached boxes are reused for up to 60 s; an empty map is rebuilt on every call, so
        // newly readable sheets show up at once.
        if (now - boundsAt < 60_000 && !BOUNDS.isEmpty()) return BOUNDS;
        boundsAt = now;
        BOUNDS.clear();
        for (String id : IslandGen.allIds(s)) {
            JsonObject m = meta(s, id);
            // Sheets without a full box are left out, so their islands never report players.
            if (m == null || !m.has("x0") || !m.has("z0") || !m.has("w") || !m.has("h")) continue;
            BOUNDS.put(id, new int[] { m.get("x0").getAsInt(), m.get("z0").getAsInt(), m.get("w").getAsInt(), m.get("h").getAsInt() });
        }
        return BOUNDS;
    }

    private static List<ServerPlayer> playersOn(MinecraftServer s, String id) {
        List<ServerPlayer> out = new ArrayList<>();
        ServerLevel lv = s.getLevel(Q2);
        // With the level not loaded, or the island unknown, the list is empty.
        int[] b = lv == null ? null : bounds(s).get(id);
        if (b == null) return out;
        for (ServerPlayer p : lv.players())
            if (!p.isSpectator() && p.getX() > b[0] && p.getX() < b[0] + b[2]
                    && p.getZ() > b[1] && p.getZ() < b[1] + b[3]) out.add(p);
        return out;
    }

    /** Les joueurs présents sur chaque île. */
    private static Map<String, List<String>> onIslands = new TreeMap<>();

    /** Relève les joueurs sur les îles et prévient le site s'il y a un changement. */
    private static void watchPlayers(MinecraftServer s) {
        ServerLevel lv = s.getLevel(Q2);
        // Built fresh each pass; a player inside two overlapping boxes is listed under both
        // islands.
        Map<String, List<String>> now = new TreeMap<>();
        if (lv != null && !lv.players().isEmpty())
            for (Map.Entry<String, int[]> e : bounds(s).entrySet()) {
                int[] b = e.getValue();
                for (ServerPlayer p : lv.players())
                    if (!p.isSpectator() && p.getX() > b[0] && p.getX() < b[0] + b[2]
                            && p.getZ() > b[1] && p.getZ() < b[1] + b[3])
                        now.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).add(p.getGameProfile().getName());
            }
        // A TreeMap on both sides makes the comparison independent of scan order, so status is
        // marked only when someone actually arrived or left.
        if (!now.equals(onIslands)) { onIslands = now; statusDirty = true; }
    }

    // --- journal ------------------------------------------------------------------

    private static void log(String line) {
        // The page line carries an HH:mm:ss prefix, while the server log gets the bare text.
        String l = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")) + "  " + line;
        LOG.info("[Îles] {}", line);
        synchronized (LOGS) {
            // Newest first, and the oldest lines are dropped beyond 30.
            LOGS.addFirst(l);
            while (LOGS.size() > 30) LOGS.removeLast();
        }
        statusDirty = true;
    }

    /** État des maisons des thèmes (prêt ou non, publié ou non). */
    private static List<Map<String, Object>> maisons = new ArrayList<>();
    /**
     * A house is ready when DungeonTheme knows its theme key; publie defaults to false when
     * absent.
     */
    static void refreshMaisons(MinecraftServer s) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (JsonObject p : Projets.maisons(Projets.readAll(s))) {
            String key = p.get("theme").getAsString();
            boolean pret = DungeonTheme.get(s, key) != null;
            out.add(SurvieApi.obj("id", key, "nom", p.get("nom").getAsString(),
                    "publie", p.has("publie") && p.get("publie").getAsBoolean(), "pret", pret));
        }
        // The new list is compared with the previous one, so status is pushed only when a house
        // changed.
        if (!out.equals(maisons)) { maisons = out; statusDirty = true; }
    }

    private static void pushStatus() {
        List<Map<String, Object>> q = new ArrayList<>();
        // The queue is sent as action and id only; params stay on the server.
        for (Task t : QUEUE) q.add(SurvieApi.obj("action", t.action, "id", t.id));
        List<String> logs;
        // Copied under the lock so the payload is a snapshot rather than the live deque.
        synchronized (LOGS) { logs = new ArrayList<>(LOGS); }
        // The current job comes from IslandGen, falling back to IslandSites, and is null when both
        // are idle.
        Map<String, Object> cur = IslandGen.current();
        if (cur == null) cur = IslandSites.current();
        // The players map is copied so that a later watchPlayers swap cannot alter the payload.
        SurvieApi.write("PUT", "/islands/status",
                SurvieApi.obj("current", cur, "queue", q, "log", logs,
                        "at", System.currentTimeMillis(), "players", new TreeMap<>(onIslands),
                        "donjons", maisons));
    }
}
