/*
 * Counts per-player measures on the server, unlocks catalogue achievements when a measure reaches
 * its threshold, and mirrors progress to the website through SurvieApi. register loads the JSON
 * catalogue into DEFS, BY_ID and BY_KEY, then hooks server events. add, max and flag update an
 * Entry held in world SavedData, mark the player in DIRTY and call check, which unlocks every Def
 * whose objectif is reached. Unlocks queue cards in PENDING, which the tick handler flushes every
 * 10 ticks; DIRTY players are posted every 1200 ticks and once more at shutdown. The cached Data
 * and the other static state are reset on each server start.
 */
package com.dornetor.mod.succes;

import com.dornetor.mod.server.survie.SurvieApi;
import com.dornetor.mod.story.StoryNet;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Succès du serveur.
 *
 * Chaque mesure est un compteur par joueur ; le catalogue
 * (data/foxdeathmod/succes.json) fixe les seuils qui débloquent les succès.
 *
 * Comptage : serveur.  Le catalogue et la progression des joueurs sont envoyés
 * au site (page Succès) quand SurvieApi est active.  Un toast part vers le
 * joueur au moment où le succès tombe.
 */
public final class Succes {

    private static final Logger LOG = LoggerFactory.getLogger("Succes");
    /**
     * Shared by the catalogue upload (JSON to Map) and the json command (counters to a JSON tree).
     */
    private static final Gson GSON = new Gson();

    // ---- Catalogue (data/foxdeathmod/succes.json) ----------------------------------

    /** Un succès. {@code cle} est la mesure qui le fait monter. */
    public record Def(String id, String nom, String desc, String cat, String cle, long objectif, int points,
                      boolean cache) {}

    /**
     * DEFS keeps file order; BY_ID keeps catalogue order too, which is the order of the command
     * suggestions. A duplicate id replaces the earlier one in BY_ID but both stay in DEFS and
     * BY_KEY.
     */
    static final List<Def> DEFS = new ArrayList<>();
    /** Index par mesure, consulté à chaque compteur qui bouge. */
    static final Map<String, List<Def>> BY_KEY = new HashMap<>();
    static final Map<String, Def> BY_ID = new LinkedHashMap<>();
    /**
     * Raw parsed catalogue, posted unchanged to the site; it stays null when the resource is
     * missing or unreadable, which blocks the catalogue upload in onTick.
     */
    static JsonObject catalog;

    // ---- État par joueur -----------------------------------------------------------

    /** Une entrée par joueur dans le stockage du monde.
     *  c = mesure -> total ; u = succès débloqué -> date ms. */
    static final class Entry {
        /**
         * Refreshed on every entry() call, so the stored name follows the player's latest profile
         * name.
         */
        String name = "";
        /**
         * Keys are free-form measures, including ones no Def uses; values are running totals or
         * records.
         */
        final Map<String, Long> c = new LinkedHashMap<>();
        /**
         * Keyed by Def id, valued by System.currentTimeMillis() at unlock; a key present here
         * means unlocked.
         */
        final Map<String, Long> u = new LinkedHashMap<>();
    }

    /**
     * Persistent layout: one compound per player keyed by the UUID string, each holding nom plus
     * the c and u compounds.
     */
    static final class Data extends SavedData {
        final Map<UUID, Entry> players = new HashMap<>();

        static Data load(CompoundTag t, HolderLookup.Provider p) {
            Data d = new Data();
            for (String k : t.getAllKeys()) {
                CompoundTag pt = t.getCompound(k);
                Entry en = new Entry();
                en.name = pt.getString("nom");
                CompoundTag c = pt.getCompound("c"), u = pt.getCompound("u");
                for (String ck : c.getAllKeys()) en.c.put(ck, c.getLong(ck));
                for (String uk : u.getAllKeys()) en.u.put(uk, u.getLong(uk));
                // Keys that are not valid UUIDs are dropped silently instead of failing the whole
                // load.
                try { d.players.put(UUID.fromString(k), en); } catch (IllegalArgumentException ignored) {}
            }
            return d;
        }

        /**
         * Writes the exact inverse of load, so a save and reload gives back the same three values
         * per player.
         */
        @Override public CompoundTag save(CompoundTag t, HolderLookup.Provider p) {
            players.forEach((id, en) -> {
                CompoundTag pt = new CompoundTag(), c = new CompoundTag(), u = new CompoundTag();
                pt.putString("nom", en.name);
                en.c.forEach(c::putLong);
                en.u.forEach(u::putLong);
                pt.put("c", c);
                pt.put("u", u);
                t.put(id.toString(), pt);
            });
            return t;
        }
    }

    /**
     * Cached for the running server; null means data(s) must fetch or create it again.
     */
    private static Data data;
    /** Joueurs dont la progression a changé depuis le dernier envoi au site. */
    private static final Set<UUID> DIRTY = new HashSet<>();
    /** Toasts en attente, groupés par joueur, distribués puis effacés toutes les
     *  demi-secondes : un pic de déblocages ne doit pas se changer en pluie de cartes. */
    private static final Map<UUID, List<Def>> PENDING = new HashMap<>();
    /**
     * Guards the one-time catalogue upload; cleared on each server start.
     */
    private static boolean catalogSent;
    /** En créatif on ne compte pas — sauf si on l'a demandé. */
    static boolean creatif;

    private Succes() {}

    // ---- Démarrage -----------------------------------------------------------------

    public static void register() {
        // The catalogue is filled before any listener is added, so BY_KEY is ready before a
        // counter can move.
        loadCatalog();
        NeoForge.EVENT_BUS.addListener(Succes::onStarted);
        NeoForge.EVENT_BUS.addListener(Succes::onStopping);
        NeoForge.EVENT_BUS.addListener(Succes::onTick);
        NeoForge.EVENT_BUS.addListener(Succes::onLogin);
        NeoForge.EVENT_BUS.addListener(Succes::onCommands);
        SuccesHooks.register();
    }

    private static void loadCatalog() {
        // objectif and the text fields are required, points defaults to 10 and cache to false. A
        // missing required field throws, the catch ends the loop, and the Defs read before it stay
        // loaded.
        try (InputStream in = Succes.class.getResourceAsStream("/data/foxdeathmod/succes.json")) {
            if (in == null) { LOG.warn("succes.json introuvable"); return; }
            catalog = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement el : catalog.getAsJsonArray("succes")) {
                JsonObject o = el.getAsJsonObject();
                Def d = new Def(o.get("id").getAsString(), o.get("nom").getAsString(),
                        o.get("desc").getAsString(), o.get("cat").getAsString(), o.get("cle").getAsString(),
                        o.get("objectif").getAsLong(), o.has("points") ? o.get("points").getAsInt() : 10,
                        o.has("cache") && o.get("cache").getAsBoolean());
                DEFS.add(d);
                BY_ID.put(d.id(), d);
                BY_KEY.computeIfAbsent(d.cle(), k -> new ArrayList<>()).add(d);
            }
            LOG.info("{} succès au catalogue", DEFS.size());
        } catch (Exception e) {
            LOG.warn("succes.json illisible : {}", e.toString());
        }
    }

    /** Faut-il compter ce joueur ? Jamais spectateur, jamais sans serveur, et jamais
     *  en créatif sauf si {@link #creatif} est activé. */
    static boolean counts(ServerPlayer p) {
        // creatif is a single global switch set by the creatif command and cleared at start, not a
        // per-player setting.
        return p != null && !p.isSpectator() && p.getServer() != null
                && (!p.isCreative() || creatif);
    }

    // ---- API publique (appelée par SuccesHooks et les événements propres) ---------

    /** Ajoute n à une mesure ; les succès qui dépendent de cette mesure avancent.
     *  Toute erreur est journalisée, jamais propagée. */
    public static void add(ServerPlayer p, String key, long n) {
        // Zero or negative amounts are ignored, so add only ever raises a total. merge returns the
        // new total: stored 7, n 3 gives v 10, and check runs with 10.
        if (n <= 0 || !counts(p)) return;
        try {
            Entry en = entry(p);
            long v = en.c.merge(key, n, Long::sum);
            touch(p, en);
            check(p, en, key, v);
        } catch (Throwable t) {
            LOG.warn("add {} : {}", key, t.toString());
        }
    }

    /** Même chose, mais la mesure est un record : on garde le plus haut. */
    public static void max(ServerPlayer p, String key, long v) {
        if (v <= 0 || !counts(p)) return;
        try {
            Entry en = entry(p);
            // Only a strictly higher value is stored: stored 5 and v 5 returns without touch, v 8
            // stores 8 and runs check.
            if (en.c.getOrDefault(key, 0L) >= v) return;
            en.c.put(key, v);
            touch(p, en);
            check(p, en, key, v);
        } catch (Throwable t) {
            LOG.warn("max {} : {}", key, t.toString());
        }
    }

    /** Met à jour les mesures de métiers du joueur ; les erreurs sont journalisées. */
    public static void jobs(ServerPlayer p) {
        try { SuccesHooks.jobs(p); }
        catch (Throwable t) { LOG.warn("jobs : {}", t.toString()); }
    }

    /** Marqueur : un compteur à 1. */
    public static void flag(ServerPlayer p, String key) {
        // Because max ignores values not above the stored one, repeated flags store 1 once and can
        // unlock at most once.
        max(p, key, 1);
    }

    /** Ajoute à tous les joueurs vivants dans le rayon r autour de at. */
    public static void addNear(ServerLevel lv, Vec3 at, double r, String key, long n) {
        if (lv == null || at == null) return;
        // The search box is a cube reaching r along each axis from at, so players in its corners
        // up to r times √3 away are included.
        for (ServerPlayer p : lv.getEntitiesOfClass(ServerPlayer.class, new AABB(at, at).inflate(r))) {
            // Dead players are skipped here; add still applies counts() to the rest.
            if (p.isAlive()) add(p, key, n);
        }
    }

    // ---- Déblocage -----------------------------------------------------------------

    private static void check(ServerPlayer p, Entry en, String key, long v) {
        // A measure no Def uses only updates its counter.
        List<Def> l = BY_KEY.get(key);
        if (l == null) return;
        for (Def d : l) {
            // Already unlocked ids are skipped, so each fires once even as the total keeps rising.
            // Several Defs on one key can fire together: thresholds 10 and 50 both unlock when v
            // jumps from 5 to 60.
            if (v >= d.objectif() && !en.u.containsKey(d.id())) unlock(p, en, d);
        }
    }

    /**
     * Shared by check and the donner command: records the time, marks the player for save and
     * sync, queues the card, announces big unlocks, and logs.
     */
    private static void unlock(ServerPlayer p, Entry en, Def d) {
        en.u.put(d.id(), System.currentTimeMillis());
        touch(p, en);
        // Le toast est mis en file : flush le distribue au prochain passage.
        PENDING.computeIfAbsent(p.getUUID(), k -> new ArrayList<>()).add(d);
        // Defs worth 50 points or more are announced in chat to every other online player; the
        // player who unlocked it gets only the card.
        if (d.points() >= 50) {
            Component msg = Component.literal("§e" + p.getGameProfile().getName()
                    + " §7a débloqué le succès §6" + d.nom());
            for (ServerPlayer o : p.server.getPlayerList().getPlayers()) {
                if (o != p) o.sendSystemMessage(msg);
            }
        }
        LOG.info("{} débloque « {} »", p.getGameProfile().getName(), d.nom());
    }

    /** Distribue les toasts en attente : une carte par succès jusqu'à deux, au-delà
     *  une seule carte groupée. */
    private static void flush(MinecraftServer s) {
        // Skips building an iterator on idle ticks.
        if (PENDING.isEmpty()) return;
        var it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            // Each entry is removed before sending, so a player offline at flush time loses the
            // queued cards rather than keeping them for later.
            it.remove();
            ServerPlayer p = s.getPlayerList().getPlayer(e.getKey());
            List<Def> l = e.getValue();
            if (p == null || l.isEmpty()) continue;
            // Three unlocks worth 10, 50 and 20 give one card named after the 50-point Def plus
            // "et 2 autres", 80 points, count 3. On a points tie the earliest queued Def is shown,
            // since only a strictly greater value replaces best.
            if (l.size() <= 2) {
                for (Def d : l) card(p, d.nom(), d.desc(), d.points(), d.cat(), d.cache(), 1);
            } else {
                // On affiche le plus prestigieux ; les points sont ceux de tout le lot.
                int pts = 0;
                Def best = l.get(0);
                for (Def d : l) {
                    pts += d.points();
                    if (d.points() > best.points()) best = d;
                }
                // The grouped card is always sent as not secret, even when the batch holds hidden
                // Defs.
                card(p, best.nom() + " et " + (l.size() - 1) + " autres",
                        "La liste complète sur smp.example, page Succès.",
                        pts, best.cat(), false, l.size());
            }
        }
    }

    /** Envoie une carte de succès au client, sur le canal succes.toast. */
    private static void card(ServerPlayer p, String nom, String desc, int pts, String cat,
                             boolean secret, int count) {
        // The client reads these short keys on succes.toast; a null category becomes an empty
        // string, and k is 1 for single cards or the batch size.
        JsonObject t = new JsonObject();
        t.addProperty("n", nom);
        t.addProperty("d", desc);
        t.addProperty("p", pts);
        t.addProperty("c", cat == null ? "" : cat);
        t.addProperty("s", secret);
        t.addProperty("k", count);
        StoryNet.send(p, "succes.toast", t.toString());
    }

    private static void toast(ServerPlayer p, String header, String title, String sub) {
        JsonObject t = new JsonObject();
        t.addProperty("kind", "succes");
        t.addProperty("header", header);
        t.addProperty("title", title);
        t.addProperty("sub", sub);
        StoryNet.send(p, "quest.toast", t.toString());
    }

    // ---- Stockage ------------------------------------------------------------------

    private static Data data(MinecraftServer s) {
        // Looked up in overworld storage under dornetor_succes, creating an empty Data when
        // nothing was saved, then cached until onStarted or onStopping clears it.
        if (data == null) data = s.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(Data::new, Data::load, null), "dornetor_succes");
        return data;
    }

    static Entry entry(ServerPlayer p) {
        // Creates the Entry on first use, so any caller, including the json command, adds the
        // player to storage.
        Entry en = data(p.server).players.computeIfAbsent(p.getUUID(), k -> new Entry());
        en.name = p.getGameProfile().getName();
        return en;
    }

    private static void touch(ServerPlayer p, Entry en) {
        // Two separate flags: setDirty makes the world save write Data, DIRTY queues the player
        // for the next site sync.
        data(p.server).setDirty();
        DIRTY.add(p.getUUID());
    }

    /** Nombre de succès débloqués d'un joueur. */
    public static int countOf(MinecraftServer s, UUID id) {
        // Read-only: no Entry is created, and an unknown player gives 0.
        Entry en = data(s).players.get(id);
        return en == null ? 0 : en.u.size();
    }

    /** Efface les succès d'un joueur, et ses compteurs ; le site est vidé en
     *  déclarant une progression vide.  Renvoie le nombre de succès effacés. */
    public static int resetPlayer(MinecraftServer s, UUID id, String name) {
        // Queued cards and the pending site update for this player are dropped too, and Data is
        // marked for saving even when no entry existed.
        Entry en = data(s).players.remove(id);
        data(s).setDirty();
        DIRTY.remove(id);
        PENDING.remove(id);
        if (SurvieApi.enabled()) {
            // Posting a state built from an empty Entry overwrites the site's copy with no
            // counters and no unlocks.
            Map<String, Object> m = state(id, new Entry());
            // Name order: the stored name if not empty, else the argument, else an empty string.
            m.put("name", en != null && !en.name.isEmpty() ? en.name : name == null ? "" : name);
            SurvieApi.write("POST", "/succes/joueurs", List.of(m));
        }
        return en == null ? 0 : en.u.size();
    }

    // ---- Synchronisation vers le site ---------------------------------------------

    static int points(Entry en) {
        // Ids no longer in the catalogue count for zero points.
        int n = 0;
        for (String id : en.u.keySet()) {
            Def d = BY_ID.get(id);
            if (d != null) n += d.points();
        }
        return n;
    }

    private static Map<String, Object> state(UUID id, Entry en) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("uuid", id.toString());
        m.put("name", en.name);
        // Seules les mesures connues du catalogue suivent.
        Map<String, Long> c = new LinkedHashMap<>();
        // Counters on measures no Def uses stay in storage but are never sent.
        en.c.forEach((k, v) -> { if (BY_KEY.containsKey(k)) c.put(k, v); });
        m.put("compteurs", c);
        // A copy, so later unlocks do not change a map already handed to the write.
        m.put("debloques", new LinkedHashMap<>(en.u));
        return m;
    }

    /** Envoie au site, par lots de 100 : tous les joueurs, ou seulement ceux dont
     *  la progression a changé. */
    private static void sync(MinecraftServer s, boolean all) {
        // When the API is off the method returns before DIRTY is cleared, so marked players keep
        // accumulating until a sync can run.
        if (!SurvieApi.enabled()) return;
        Data d = data(s);
        List<Map<String, Object>> list = new ArrayList<>();
        if (all) {
            d.players.forEach((id, en) -> list.add(state(id, en)));
        } else {
            for (UUID id : DIRTY) {
                Entry en = d.players.get(id);
                if (en != null) list.add(state(id, en));
            }
        }
        // Cleared before the writes regardless of their outcome, so players in a failed batch are
        // not queued again by this code.
        DIRTY.clear();
        if (list.isEmpty()) return;
        // 250 states are posted as items 0–99, 100–199 and 200–249.
        for (int i = 0; i < list.size(); i += 100) {
            SurvieApi.write("POST", "/succes/joueurs", list.subList(i, Math.min(list.size(), i + 100)));
        }
    }

    // ---- Événements ----------------------------------------------------------------

    private static void onStarted(ServerStartedEvent e) {
        // Static fields outlive a server in the same process, so every one is reset before
        // data(...) opens this world's storage.
        data = null;
        DIRTY.clear();
        PENDING.clear();
        catalogSent = false;
        creatif = false;
        data(e.getServer());
        // Les annonces de progrès vanilla sont coupées.
        e.getServer().getGameRules()
                .getRule(GameRules.RULE_ANNOUNCE_ADVANCEMENTS)
                .set(false, e.getServer());
    }

    private static void onStopping(ServerStoppingEvent e) {
        // Only dirty players are sent; the cache is then dropped so a later server does not reuse
        // this world's Data.
        sync(e.getServer(), false);
        data = null;
    }

    private static void onTick(ServerTickEvent.Post e) {
        MinecraftServer s = e.getServer();
        // The offsets 5, 3, 11 and 17 put the periodic jobs on different ticks.
        int t = s.getTickCount();
        // Après 200 ticks (10 s) : envoi du catalogue et de tout l'état, une seule fois.
        if (!catalogSent && t > 200 && SurvieApi.enabled() && catalog != null) {
            catalogSent = true;
            SurvieApi.write("POST", "/succes/catalogue", GSON.fromJson(catalog, Map.class));
            sync(s, true);
        }
        // ---- Distribution des toasts : une cuvée toutes les 0,5 s ---------------
        if (t % 10 == 5) flush(s);
        // ---- Mesures par sondage : chaque seconde, et les stats toutes les 30 s --
        if (t % 20 == 3) SuccesHooks.everySecond(s);
        // Every 600 ticks, 30 seconds, for each online player.
        if (t % 600 == 11) for (ServerPlayer p : s.getPlayerList().getPlayers()) SuccesHooks.stats(p);
        // ---- Envoi au site ------------------------------------------------------
        if (t % 1200 == 17) sync(s, false);
    }

    private static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        // Only server-side players are counted.
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // Reporté à la prochaine tâche du serveur.
        p.server.execute(() -> {
            // flag goes through max, so connexion stays at 1 however often the player logs in;
            // jobs and stats are called directly, not through the catching Succes.jobs wrapper.
            flag(p, "connexion");
            SuccesHooks.jobs(p);
            SuccesHooks.stats(p);
        });
    }

    // ---- Commandes (réservées à l'opérateur) ---------------------------------------

    private static void onCommands(RegisterCommandsEvent e) {
        // The whole command tree needs permission level 2. In creatif, any word other than on
        // turns counting off.
        e.getDispatcher().register(
            Commands.literal("succes")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("json").then(Commands.argument("joueur", EntityArgument.player())
                        .executes(c -> json(c))))
                .then(Commands.literal("donner").then(Commands.argument("joueur", EntityArgument.player())
                        .then(Commands.argument("id", StringArgumentType.word())
                                .suggests((c, b) -> { BY_ID.keySet().forEach(b::suggest); return b.buildFuture(); })
                                .executes(c -> give(c)))))
                .then(Commands.literal("retirer").then(Commands.argument("joueur", EntityArgument.player())
                        .then(Commands.argument("id", StringArgumentType.word())
                                .executes(c -> take(c)))))
                .then(Commands.literal("creatif").then(Commands.argument("on", StringArgumentType.word())
                        .executes(c -> { creatif = "on".equals(StringArgumentType.getString(c, "on"));
                            c.getSource().sendSuccess(() -> Component.literal(
                                    "Succès en créatif : " + (creatif ? "comptés" : "ignorés")), true); return 1; })))
                .then(Commands.literal("envoyer").executes(c -> {
                    // Posts every stored player, not just dirty ones, without resending the
                    // catalogue.
                    sync(c.getSource().getServer(), true);
                    c.getSource().sendSuccess(() -> Component.literal("Succès envoyés au site"), true);
                    return 1;
                }))
        );
    }

    private static int json(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = EntityArgument.getPlayer(c, "joueur");
        // Unlike sync, the output lists every counter, including measures no Def uses, and creates
        // the entry if missing.
        Entry en = entry(p);
        JsonObject o = new JsonObject();
        o.addProperty("points", points(en));
        o.add("compteurs", GSON.toJsonTree(en.c));
        JsonArray u = new JsonArray();
        en.u.keySet().forEach(u::add);
        o.add("debloques", u);
        c.getSource().sendSuccess(() -> Component.literal(o.toString()), false);
        return 1;
    }

    private static int give(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = EntityArgument.getPlayer(c, "joueur");
        // Only donner offers id suggestions; retirer takes any word.
        Def d = BY_ID.get(StringArgumentType.getString(c, "id"));
        if (d == null) { c.getSource().sendFailure(Component.literal("Succès inconnu")); return 0; }
        Entry en = entry(p);
        // Bypasses counters and counts(), so spectators and creative players can be given any Def;
        // an already unlocked id does nothing but still returns 1.
        if (!en.u.containsKey(d.id())) unlock(p, en, d);
        return 1;
    }

    private static int take(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer p = EntityArgument.getPlayer(c, "joueur");
        String id = StringArgumentType.getString(c, "id");
        Entry en = entry(p);
        // tout clears unlocks and counters; a single id removes only the unlock and keeps the
        // counter, so the next change on that measure unlocks it again if the total is still at or
        // above the threshold.
        if ("tout".equals(id)) { en.u.clear(); en.c.clear(); } else en.u.remove(id);
        // Marks the player even when the id was never unlocked, so an unchanged state is still
        // posted.
        touch(p, en);
        c.getSource().sendSuccess(() -> Component.literal("Retiré : " + id), true);
        return 1;
    }
}
