/*
 * Runs the survival quest system on the server. At start a catalog of quest definitions is loaded
 * from the remote API, or from built-in defaults, and each calendar period then draws a fixed
 * subset so every player sees the same quests. Daily, weekly and monthly quests must be taken at a
 * nearby board, while tier ("once") quests count by themselves once the player reaches the tier.
 * Block breaks, monster kills and outside calls to progress advance per-player entries in one
 * shared map keyed by player, quest id and period key, and changed entries are pushed to the API
 * on a timer. Server ticks drive catalog reloads, journal resends and the period rollover;
 * onServerStarted must run first, because until it sets the server every progress call is ignored.
 */
package com.dornetor.mod.server.survie;

import com.dornetor.mod.gear.SpellTreeTabs;
import com.dornetor.mod.panneau.PanneauQuetes;
import com.dornetor.mod.story.StoryNet;
import com.dornetor.mod.story.server.StoryServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.IsoFields;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;

/**
 * Holds static members only: every field below is class-level state shared by all players and all
 * the event hooks.
 */
public final class SurvieQuests {
    private SurvieQuests() {
    }

    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Every period key and reset time is computed in this zone, so daily quests roll over at local
     * midnight there whatever the host clock's zone is.
     */
    private static final ZoneId ZONE = ZoneId.of("Europe/Paris");

    // Nombre de quêtes tirées au sort dans chaque panneau.
    static final int DAILY_COUNT = 3;
    static final int WEEKLY_COUNT = 3;
    static final int MONTHLY_COUNT = 2;

    /**
     * The order matters: progress, isPeriodic and journalEntries walk the periods in this order,
     * so the journal lists daily, then weekly, monthly and tier quests.
     */
    static final List<String> PERIODS = List.of("daily", "weekly", "monthly", "once");

    // Préfixe des quêtes hebdomadaires présentes chaque semaine, hors tirage — le nid de l'éleveur.
    static final String ALWAYS_WEEKLY = "w_mount";

    // Seules ces récurrentes se prennent au panneau ; les quêtes de tier tombent toutes seules.
    static final Set<String> BOARD_PERIODS = Set.of("daily", "weekly", "monthly");
    /**
     * Distance passed to PanneauQuetes.near when a player tries to take a quest.
     */
    private static final double BOARD_REACH = 8.0;

    /**
     * The item is a registry id string, parsed with ResourceLocation.parse both when rewarding and
     * when building the board and journal.
     */
    public record Reward(String item, int count) {
    }

    /**
     * Une quête du catalogue. {@code period} = calendrier de tirage ; {@code tier} = tier minimum
     * pour les quêtes de tier. {@code label} : libellé de progression court, distinct de l'accroche
     * {@code name}.
     */
    public record Def(String id, String period, String name, String description,
                      String type, String target, int amount, int coins, List<Reward> items, int tier,
                      String label) {
    }

    /**
     * State of one player on one quest in one period instance. done blocks further progress, and
     * dirty marks entries that flush has not sent yet. taken starts true, so entries created by
     * take() or lazily by progress() count as taken.
     */
    private static final class Prog {
        int progress;
        boolean done;
        boolean dirty;
        /** Prise au panneau (quêtes du tableau). Remise à faux quand la quête est remise « à prendre ». */
        boolean taken = true;
    }

    /**
     * Plain list, cleared and refilled at start and replaced wholesale by reloadCatalog on the
     * server thread; current() reads it on every call.
     */
    private static final List<Def> catalog = new ArrayList<>();
    /**
     * Keys have the shape "uuid|questId|periodKey" built by pk; flush and resetPlayer split on
     * "|", and the rollover and resetBoardPeriod match on the suffix, so quest ids must not
     * contain "|".
     */
    private static final Map<String, Prog> progress = new ConcurrentHashMap<>();

    /** Quête pistée par le GPS, par joueur. */
    private static final Map<UUID, String> tracked = new ConcurrentHashMap<>();

    /**
     * Players whose journal must be resent; onServerTick drains this set once a second.
     */
    private static final Set<UUID> journalDirty = ConcurrentHashMap.newKeySet();
    /**
     * Set in onServerStarted; while it is null, progress does nothing and reloadCatalog and
     * resetBoardPeriod skip their server-side work.
     */
    private static MinecraftServer server;
    /**
     * Comma-joined period keys last seen by loadProgress or the rollover check; when keysParam()
     * differs from it, a new period has started.
     */
    private static String lastKeys = "";

    /**
     * Builds the string naming the current instance of a period. Weekly uses the ISO week-based
     * year and a two-digit week, for example "<year>-W07", so the last days of December can fall
     * in week 01 of the next year. Monthly gives year and two-digit month, daily the ISO date, and
     * "once" is constant, so tier progress never expires. Unknown periods fall back to the daily
     * key.
     */
    static String periodKey(String period, ZonedDateTime now) {
        return switch (period) {
            case "weekly" -> now.get(IsoFields.WEEK_BASED_YEAR) + "-W"
                + String.format("%02d", now.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR));
            case "monthly" -> String.format("%d-%02d", now.getYear(), now.getMonthValue());
            case "once" -> "once";
            default -> now.toLocalDate().toString();
        };
    }

    /**
     * Next reset at local midnight in ZONE. Weekly is the next Monday, which is strictly after
     * today, so on a Monday it lands a full week ahead. Monthly is the first of next month and
     * anything else is tomorrow; callers never ask for "once".
     */
    private static ZonedDateTime nextReset(String period, ZonedDateTime now) {
        LocalDate d = now.toLocalDate();
        LocalDate next = switch (period) {
            case "weekly" -> d.with(TemporalAdjusters.next(DayOfWeek.MONDAY));
            case "monthly" -> d.with(TemporalAdjusters.firstDayOfNextMonth());
            default -> d.plusDays(1);
        };
        return next.atStartOfDay(ZONE);
    }

    /**
     * Formats the time left. At 48 h or more it gives whole days (73 h gives "3 jours"). From 1 to
     * 47 h it gives hours and zero-padded minutes (5 h 7 min gives "5 h 07"). Under an hour it
     * gives minutes with a floor of 1, so a reset seconds away never shows "0 min".
     */
    private static String until(ZonedDateTime to) {
        Duration left = Duration.between(ZonedDateTime.now(ZONE), to);
        long h = left.toHours();
        long m = left.toMinutesPart();
        if (h >= 48) {
            return (h / 24) + " jours";
        }
        if (h >= 1) {
            return h + " h " + String.format("%02d", m);
        }
        return Math.max(1, m) + " min";
    }

    /** Quêtes tirées au sort pour une période — la même partout dans la période, et pour tous. */
    static List<Def> current(String period) {
        // Each call recomputes the draw from the clock, so progress, the board and the journal can
        // all call it repeatedly and still agree.
        ZonedDateTime now = ZonedDateTime.now(ZONE);
        String key = periodKey(period, now);
        List<Def> pool = new ArrayList<>();
        List<Def> always = new ArrayList<>();
        for (Def d : catalog) {
            if (!d.period().equals(period)) continue;
            // Every tier quest, and every weekly quest whose id starts with ALWAYS_WEEKLY,
            // bypasses the draw and is always included.
            if (period.equals("once") || (period.equals("weekly") && d.id().startsWith(ALWAYS_WEEKLY))) {
                always.add(d);
            } else {
                pool.add(d);
            }
        }
        // Tier quests are never drawn: all of them are returned, and visible() filters them by the
        // player's tier.
        if (period.equals("once")) return always;
        // Sorting by id first makes the shuffle input independent of the order the API returned
        // the catalog in, so the same seed yields the same draw on every call.
        pool.sort(java.util.Comparator.comparing(Def::id));
        // The seed comes only from the period key and the period name, so the draw stays fixed
        // within a period and changes when the key changes.
        Collections.shuffle(pool, new Random(key.hashCode() * 31L + period.hashCode()));
        int n = switch (period) {
            case "weekly" -> WEEKLY_COUNT;
            case "monthly" -> MONTHLY_COUNT;
            default -> DAILY_COUNT;
        };
        List<Def> out = new ArrayList<>(always);
        // If the pool is smaller than n, all of it is used. The always list is not counted against
        // n, so a week shows WEEKLY_COUNT drawn quests plus every w_mount quest.
        out.addAll(pool.subList(0, Math.min(n, pool.size())));
        return out;
    }

    /** Diffuse à l'API les quêtes tirées pour chaque période et l'heure de leur remise. */
    static void publishDraw() {
        // Does nothing when the API is disabled.
        if (!SurvieApi.enabled()) return;
        ZonedDateTime now = ZonedDateTime.now(ZONE);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String period : List.of("daily", "weekly", "monthly")) {
            // One row per recurring period: its key, the drawn ids (including the always-present
            // weekly ones) and the next reset as epoch milliseconds.
            rows.add(SurvieApi.obj("period", period, "key", periodKey(period, now),
                "ids", current(period).stream().map(Def::id).toList(),
                "resetAt", nextReset(period, now).toInstant().toEpochMilli()));
        }
        SurvieApi.write("PUT", "/quests/draw", SurvieApi.obj("rows", rows));
    }

    /** Une quête de tier n'apparaît qu'à partir de son tier ; les récurrentes toujours. */
    static boolean visible(ServerPlayer p, Def d) {
        // The tier comes from SpellTreeTabs.bestTier. Recurring quests ignore their tier field
        // here, so w_diamond (tier 3) still appears for a tier 1 player.
        return !d.period().equals("once") || SpellTreeTabs.bestTier(p) >= d.tier();
    }

    /** Quêtes figées dans le code : toujours au catalogue, même si l'API ne les connaît pas. */
    static List<Def> required() {
        // These are merged into the catalog by id at start and on each reload; an API definition
        // with the same id is kept and never overridden.
        return List.of(
            // Le nid de l'éleveur : un œuf par semaine.
            q("w_mount_egg", "weekly", 2, "Le nid de la semaine",
                "Un éleveur de Yokibirds paie en œufs ceux qui débarrassent ses prés des monstres. Un œuf par semaine : collectionne toutes les couleurs !",
                "Vaincre des monstres", "kill", "", 60, 100,
                it("foxdeathmod:yokibird_egg", 1)),
            // Monture volante, ouverte au tier 3.
            q("o_t3_flying", "once", 3, "Les ailes du tier 3",
                "Tu as atteint le tier 3. Une dresseuse de Drakonins accepte de te confier un œuf de monture VOLANTE… si tu prouves ta valeur.",
                "Vaincre des monstres", "kill", "", 150, 500,
                it("foxdeathmod:drakonin_egg", 1)));
    }

    /**
     * Recomputed from the clock on each call, so after a rollover the same quest maps to a new key
     * and its progress starts fresh.
     */
    private static String pk(UUID u, Def d) {
        return u + "|" + d.id() + "|" + periodKey(d.period(), ZonedDateTime.now(ZONE));
    }

    /// Les quêtes qui se prennent au panneau (les autres tombent d'elles-mêmes).
    static boolean fromBoard(Def d) {
        return BOARD_PERIODS.contains(d.period());
    }

    /**
     * Remet, pour tous les joueurs, les quêtes prises et non terminées des périodes données
     * « à prendre au panneau » (pas prise, progression 0) et rafraîchit les journaux.
     */
    public static int resetBoardPeriod(String... periods) {
        // Matching on the "|periodKey" suffix selects only current-period entries of the given
        // periods; daily, weekly and monthly key formats differ, so they cannot match each other.
        // Finished quests are left alone. Each matched entry is marked dirty so flush stores
        // taken=false.
        ZonedDateTime now = ZonedDateTime.now(ZONE);
        int n = 0;
        for (String period : periods) {
            String key = "|" + periodKey(period, now);
            for (Map.Entry<String, Prog> en : progress.entrySet()) {
                Prog pr = en.getValue();
                if (en.getKey().endsWith(key) && !pr.done && pr.taken) {
                    pr.taken = false;
                    pr.progress = 0;
                    pr.dirty = true;
                    n++;
                }
            }
        }
        // Every online journal is flagged, because reset quests drop out of journals until they
        // are taken again.
        if (server != null) {
            for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
                journalDirty.add(sp.getUUID());
            }
        }
        // Flushes at once so the API sees the reset now rather than at the next 600-tick flush.
        flush();
        return n;
    }

    public static void onCommands(net.neoforged.neoforge.event.RegisterCommandsEvent e) {
        // Registers "/quetes remettre_panneau" for permission level 2. It resets weekly and
        // monthly quests only, not daily ones, and returns the count as the command result.
        e.getDispatcher().register(net.minecraft.commands.Commands.literal("quetes")
            .requires(s -> s.hasPermission(2))
            .then(net.minecraft.commands.Commands.literal("remettre_panneau")
                .executes(c -> {
                    int n = resetBoardPeriod("weekly", "monthly");
                    c.getSource().sendSuccess(() -> net.minecraft.network.chat.Component
                        .literal(n + " quêtes hebdo/mensuelles en cours remises « à prendre » au panneau"), true);
                    return n;
                })));
    }

    /** Vrai si la quête est déjà prise (quêtes périodiques) — sinon elle ne progresse pas. */
    public static boolean taken(UUID u, Def d) {
        // Board quests count as taken only if an entry exists for the current period with taken
        // set; a missing entry means not taken.
        if (!fromBoard(d)) return true; // les quêtes de tier progressent toutes seules
        Prog pr = progress.get(pk(u, d));
        return pr != null && pr.taken;
    }

    /**
     * Order on start: fetch or seed the catalog, merge the required quests, load progress, then
     * publish the draw so the draw uses the final catalog. The API call blocks the server thread
     * here.
     */
    public static void onServerStarted(net.neoforged.neoforge.event.server.ServerStartedEvent e) {
        server = e.getServer();
        catalog.clear();
        if (SurvieApi.enabled()) {
            SurvieApi.Result r = SurvieApi.getNow("/quests/defs");
            // Only a non-empty array is used as the catalog; entries that fail to parse are logged
            // and skipped, and the rest are kept.
            if (r.ok() && r.body() != null && r.body().isJsonArray()
                && !r.body().getAsJsonArray().isEmpty()) {
                for (JsonElement el : r.body().getAsJsonArray()) {
                    try {
                        catalog.add(parse(el.getAsJsonObject()));
                    } catch (Exception ex) {
                        LOG.warn("[Quêtes] définition illisible : {}", el);
                    }
                }
            } else if (r.ok()) {
                // Catalogue vide côté API : on y pose celui par défaut.
                catalog.addAll(defaults());
                SurvieApi.write("PUT", "/quests/defs",
                    SurvieApi.obj("defs", catalog.stream().map(SurvieQuests::toMap).toList()));
            }
        }
        // Covers a disabled API, a failed request, and a response whose entries all failed to
        // parse.
        if (catalog.isEmpty()) {
            catalog.addAll(defaults());
        }
        // Les quêtes figées : ajoutées si l'API ne les connaît pas encore.
        List<Def> missing = new ArrayList<>();
        for (Def r : required()) {
            if (catalog.stream().noneMatch(d -> d.id().equals(r.id()))) {
                missing.add(r);
            }
        }
        // Only the required quests missing from the catalog are sent in this PUT.
        if (!missing.isEmpty()) {
            catalog.addAll(missing);
            if (SurvieApi.enabled()) {
                SurvieApi.write("PUT", "/quests/defs",
                    SurvieApi.obj("defs", missing.stream().map(SurvieQuests::toMap).toList()));
            }
        }
        loadProgress();
        publishDraw();
        LOG.info("[Quêtes] {} quêtes au catalogue ; en cours : {} journalières, {} hebdomadaires, {} mensuelles",
            catalog.size(), current("daily").size(), current("weekly").size(), current("monthly").size());
    }

    /// Relit le catalogue côté API sans bloquer le tick : la requête part à côté, la réponse est
    /// traitée sur le thread du serveur.
    private static void reloadCatalog() {
        if (!SurvieApi.enabled() || server == null) return;
        java.util.concurrent.CompletableFuture.supplyAsync(() -> SurvieApi.getNow("/quests/defs"))
            .thenAccept(r -> server.execute(() -> {
                // Runs on the server thread through server.execute, so the catalog is only changed
                // on the thread that reads it. A failed or empty response keeps the current
                // catalog; unlike at start, no defaults are seeded.
                if (!r.ok() || r.body() == null || !r.body().isJsonArray()
                    || r.body().getAsJsonArray().isEmpty()) {
                    return;
                }
                List<Def> fresh = new ArrayList<>();
                for (JsonElement el : r.body().getAsJsonArray()) {
                    try {
                        fresh.add(parse(el.getAsJsonObject()));
                    } catch (Exception ex) {
                        LOG.warn("[Quêtes] définition illisible : {}", el);
                    }
                }
                // The required quests are merged again so a reload cannot drop them.
                for (Def req : required()) {
                    if (fresh.stream().noneMatch(d -> d.id().equals(req.id()))) {
                        fresh.add(req);
                    }
                }
                // Record and list equality compare every field in order, so any changed field or
                // reordering triggers the swap, a new draw and journal refreshes.
                if (fresh.equals(catalog)) return;
                catalog.clear();
                catalog.addAll(fresh);
                publishDraw();
                for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                    journalDirty.add(p.getUUID());
                }
                LOG.info("[Quêtes] catalogue relu : {} quêtes", catalog.size());
            }));
    }

    private static String keysParam() {
        // Produces the current daily, weekly and monthly keys plus "once", joined by commas. It
        // serves as the API query, so progress from older periods is not loaded, and as the
        // rollover signal.
        ZonedDateTime now = ZonedDateTime.now(ZONE);
        return periodKey("daily", now) + "," + periodKey("weekly", now) + ","
            + periodKey("monthly", now) + ",once";
    }

    private static void loadProgress() {
        lastKeys = keysParam();
        if (!SurvieApi.enabled()) return;
        // The keys are appended to the query unencoded; their formats hold only digits, dashes,
        // "W" and commas.
        SurvieApi.Result r = SurvieApi.getNow("/quests/progress?keys=" + lastKeys);
        if (!r.ok() || r.body() == null || !r.body().isJsonArray()) return;
        for (JsonElement el : r.body().getAsJsonArray()) {
            JsonObject o = el.getAsJsonObject();
            Prog p = new Prog();
            p.progress = o.get("progress").getAsInt();
            p.done = o.get("done").getAsBoolean();
            // An absent or null taken field counts as taken, matching Prog's default.
            p.taken = !o.has("taken") || o.get("taken").isJsonNull() || o.get("taken").getAsBoolean();
            // Rebuilds the pk key shape from the stored fields so that later pk lookups find these
            // entries.
            progress.put(o.get("uuid").getAsString() + "|" + o.get("questId").getAsString()
                + "|" + o.get("periodKey").getAsString(), p);
        }
    }

    public static void onServerTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post e) {
        // At 20 ticks per second, 2400 ticks is two minutes, 400 is 20 seconds and 600 is 30
        // seconds.
        int t = e.getServer().getTickCount();
        // Relecture du catalogue toutes les 2 minutes, décalée d'une minute.
        if (t % 2400 == 1200) {
            // Fires at ticks 1200, 3600, 6000 and so on.
            reloadCatalog();
        }
        // Journaux à renvoyer, chaque seconde.
        if (t % 20 == 0 && !journalDirty.isEmpty()) {
            // Iterates over a copy and removes each player before sending, so a player flagged
            // again during the pass is kept for the next second; players no longer online are
            // simply dropped.
            for (UUID u : List.copyOf(journalDirty)) {
                journalDirty.remove(u);
                ServerPlayer p = e.getServer().getPlayerList().getPlayer(u);
                if (p != null) sendJournal(p);
            }
        }
        // Changement de période : nouveau tirage, on oublie les progrès des périodes passées.
        if (t % 400 == 0) {
            // Checked every 400 ticks, so a new period is noticed up to about 20 seconds after
            // midnight.
            String keys = keysParam();
            if (!keys.equals(lastKeys)) {
                lastKeys = keys;
                publishDraw();
                flush();
                // Keeps only entries whose key ends with one of the current keys or "once";
                // entries from previous periods leave memory.
                progress.keySet().removeIf(k -> Arrays.stream(keys.split(",")).noneMatch(k::endsWith));
                for (ServerPlayer p : e.getServer().getPlayerList().getPlayers()) {
                    // Every online player gets a toast and a fresh journal, since the draw has
                    // changed.
                    toast(p, "started", "Quêtes", "Nouvelles quêtes au panneau",
                        "Panneau de quêtes du quartier");
                    sendJournal(p);
                }
            }
        }
        if (t % 600 == 0) {
            // Periodic write of changed entries, every 600 ticks.
            flush();
        }
    }

    public static void flush() {
        // Collects only dirty entries and clears their flag as it goes; each row carries the three
        // key parts plus the full state, all in one PUT.
        List<Map<String, Object>> rows = new ArrayList<>();
        progress.forEach((k, p) -> {
            if (!p.dirty) return;
            p.dirty = false;
            // split takes a regex, so the pipe is escaped.
            String[] parts = k.split("\\|");
            rows.add(SurvieApi.obj("uuid", parts[0], "questId", parts[1], "periodKey", parts[2],
                "progress", p.progress, "done", p.done, "taken", p.taken));
        });
        if (!rows.isEmpty()) {
            SurvieApi.write("PUT", "/quests/progress", SurvieApi.obj("rows", rows));
        }
    }

    public static void onLogin(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent e) {
        // Only flags the player; the journal goes out at the next 20-tick boundary, once the
        // player is in the player list.
        if (e.getEntity() instanceof ServerPlayer p) journalDirty.add(p.getUUID());
    }

    /** Nombre d'entrées de progrès (quêtes suivies) d'un joueur. */
    public static int countOf(UUID u) {
        // Counts every entry with this player's prefix across all periods, including done and
        // not-taken ones.
        String pre = u + "|";
        int n = 0;
        for (String k : progress.keySet()) {
            if (k.startsWith(pre)) n++;
        }
        return n;
    }

    /**
     * Efface le progrès (et la prise) de toutes les quêtes d'un joueur. Écrit en direct à l'API,
     * sans attendre le dirty-flush périodique. Retourne le nombre de quêtes remises.
     */
    public static int resetPlayer(UUID u) {
        // Entries are removed through the map iterator while zeroed rows with taken=false are
        // built, so the API copy is overwritten at once. Only well-formed three-part keys produce
        // a row, but every prefixed entry is removed; GPS tracking and any pending journal flag
        // are cleared too. Returns the number of rows written.
        String pre = u + "|";
        List<Map<String, Object>> rows = new ArrayList<>();
        Iterator<Map.Entry<String, Prog>> it = progress.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Prog> en = it.next();
            if (!en.getKey().startsWith(pre)) continue;
            String[] parts = en.getKey().split("\\|");
            if (parts.length == 3) {
                rows.add(SurvieApi.obj("uuid", parts[0], "questId", parts[1], "periodKey", parts[2],
                    "progress", 0, "done", false, "taken", false));
            }
            it.remove();
        }
        tracked.remove(u);
        journalDirty.remove(u);
        if (!rows.isEmpty() && SurvieApi.enabled()) {
            SurvieApi.write("PUT", "/quests/progress", SurvieApi.obj("rows", rows));
        }
        return rows.size();
    }

    /**
     * Un progrès d'activité : tout ce que le joueur fait dans le monde alimente les quêtes qui
     * écoutent ce {@code type} (et ce {@code target}, sous-chaîne de l'id — vide = n'importe). Le
     * dirty-flush y envoie.
     */
    public static void progress(UUID player, String type, String target, int amount) {
        // Ignored before server start and for zero or negative amounts.
        if (server == null || amount <= 0) return;
        ServerPlayer p = server.getPlayerList().getPlayer(player);
        // Offline players are ignored as well.
        if (p == null || p.isCreative()) return; // pas de progrès en Créatif
        for (String period : PERIODS) {
            // Every period's current draw is checked, so one action can feed several quests: a
            // zombie kill feeds d_hunter, d_zombies and w_hunter when they are drawn and taken.
            for (Def d : current(period)) {
                if (!d.type().equals(type) || !matches(d.target(), target)) continue;
                if (!visible(p, d) || !taken(player, d)) continue; // pas prise : ne progresse pas
                // Entries are created lazily; for tier quests this is where the entry first
                // appears.
                Prog pr = progress.computeIfAbsent(pk(player, d), k -> new Prog());
                if (pr.done) continue;
                // Clamped at the goal: with amount 16, progress 15 plus 3 gives 16.
                pr.progress = Math.min(d.amount(), pr.progress + amount);
                pr.dirty = true;
                // The reward is paid once, because done is set here and done entries are skipped
                // afterwards.
                if (pr.progress >= d.amount()) {
                    pr.done = true;
                    reward(p, d);
                } else if (pr.progress * 4 / d.amount() != (pr.progress - amount) * 4 / d.amount()) {
                    toast(p, "objective", null, d.name(), pr.progress + " / " + d.amount());
                }
                // The journal is resent at the next one-second pass.
                journalDirty.add(player);
            }
        }
    }

    /** Vrai si la cible demandée (vide = toutes) désigne l'objet/le type gagné. */
    private static boolean matches(String want, String got) {
        // A blank target matches everything. Otherwise the contains test covers the other two:
        // "iron" matches "minecraft:deepslate_iron_ore" and "zombie" matches
        // "minecraft:zombie_villager". A null id matches only blank targets.
        if (want == null || want.isBlank()) return true;
        if (got == null) return false;
        return got.equals(want) || got.endsWith(":" + want) || got.contains(want);
    }

    private static void reward(ServerPlayer p, Def d) {
        // Coins go to SurviePocket with its sound, but only when the quest grants some.
        if (d.coins() > 0) {
            SurviePocket.add(p.getUUID(), d.coins());
            SurviePocket.sound(p);
        }
        for (Reward r : d.items()) {
            net.minecraft.world.item.Item it = net.minecraft.core.registries.BuiltInRegistries.ITEM
                .get(net.minecraft.resources.ResourceLocation.parse(r.item()));
            if (it == net.minecraft.world.item.Items.AIR) continue;
            net.minecraft.world.item.ItemStack s = new net.minecraft.world.item.ItemStack(it, r.count());
            // Whatever add could not fit in the inventory is dropped at the player's position.
            if (!p.getInventory().add(s) && !s.isEmpty()) p.drop(s, false);
        }
        // The subtitle shows the coin gain, or a generic line for item-only rewards.
        toast(p, "completed", periodLabel(d.period()), d.name(),
            d.coins() > 0 ? "+" + d.coins() + " pièces" : "Récompense reçue");
        p.level().playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.PLAYER_LEVELUP,
            net.minecraft.sounds.SoundSource.PLAYERS, 0.6F, 1.3F);
    }

    private static String periodLabel(String period) {
        // Unknown periods fall back to the daily label.
        return switch (period) {
            case "weekly" -> "Quête hebdomadaire";
            case "monthly" -> "Quête mensuelle";
            case "once" -> "Quête de tier";
            default -> "Quête journalière";
        };
    }

    private static void toast(ServerPlayer p, String kind, String header, String title, String sub) {
        // Builds the toast payload and leaves out a null header or subtitle; the kinds sent here
        // are "started", "objective" and "completed", over the StoryNet channel "quest.toast".
        JsonObject o = new JsonObject();
        o.addProperty("kind", kind);
        if (header != null) o.addProperty("header", header);
        o.addProperty("title", title);
        if (sub != null) o.addProperty("sub", sub);
        StoryNet.send(p, "quest.toast", o.toString());
    }

    // ── Hooks des événements de jeu ─────────────────────────────────────────────

    public static void onBreak(net.neoforged.neoforge.event.level.BlockEvent.BreakEvent e) {
        // Skips cancelled breaks, non-server or Creative players, and blocks recorded by
        // SurvieJobs.wasPlaced.
        if (e.isCanceled()) return;
        if (!(e.getPlayer() instanceof ServerPlayer p) || p.isCreative()) return;
        if (SurvieJobs.wasPlaced(e.getPos())) return; // le bloc posé par le joueur ne compte pas
        BlockState s = e.getState();
        // The full registry id, for example "minecraft:deepslate_iron_ore", is what quest targets
        // match against.
        String id = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(s.getBlock()).toString();
        // The first matching category wins, so a block feeds one quest type only. Ores are
        // recognised by the "_ore" id suffix plus ancient debris.
        if (id.endsWith("_ore") || s.is(net.minecraft.world.level.block.Blocks.ANCIENT_DEBRIS)) {
            progress(p.getUUID(), "ore", id, 1);
        } else if (s.is(net.minecraft.tags.BlockTags.LOGS)) {
            progress(p.getUUID(), "log", id, 1);
        } else if (s.is(net.neoforged.neoforge.common.Tags.Blocks.STONES)
            || s.is(net.minecraft.tags.BlockTags.BASE_STONE_OVERWORLD)) {
            progress(p.getUUID(), "stone", id, 1);
        } else if (s.is(net.minecraft.tags.BlockTags.DIRT) || s.is(net.minecraft.tags.BlockTags.SAND)
            || s.is(net.minecraft.world.level.block.Blocks.GRAVEL)
            || s.is(net.minecraft.world.level.block.Blocks.CLAY)) {
            progress(p.getUUID(), "dig", id, 1);
        }
    }

    public static void onDeath(net.neoforged.neoforge.event.entity.living.LivingDeathEvent e) {
        var v = e.getEntity();
        // Only Enemy entities count, and only when the damage source's causing entity is a server
        // player.
        if (!(v instanceof net.minecraft.world.entity.monster.Enemy)) return;
        if (e.getSource().getEntity() instanceof ServerPlayer killer) {
            progress(killer.getUUID(), "kill",
                net.minecraft.world.entity.EntityType.getKey(v.getType()).toString(), 1);
        }
    }

    // ── Réseau + journal ────────────────────────────────────────────────────────

    public static boolean onClient(ServerPlayer p, String channel, String json) {
        // Les canaux du panneau passent avant tout le reste.
        if ("board.take".equals(channel)) {
            // Board channels are handled first, even while StoryServer is active.
            take(p, questOf(json));
            return true;
        }
        if ("board.request".equals(channel)) {
            // Un panneau déjà ouvert redemande son contenu : on ne le rouvre pas.
            sendBoard(p, false);
            return true;
        }
        // Sous orchestrateur : on ne gère que le GPS et les actions de NOS quêtes périodiques ;
        // le journal suit la vue (markView).
        if (StoryServer.active()) {
            // Under StoryServer only tracking and actions on quests in the current draws are
            // handled; everything else returns false so another handler can process it.
            String q = questOf(json);
            boolean mine = q != null && isPeriodic(q); // une quête story n'est pas notre sujet
            switch (channel) {
                case "quest.track" -> {
                    // Tracking a quest that is not ours clears our tracked quest and returns false
                    // to hand the request on.
                    if (!mine) { tracked.remove(p.getUUID()); return false; }
                    // The same quest toggles tracking off. A different one replaces it and clears
                    // StoryServer's tracked quest through track(p, null), so only one GPS target
                    // stays active.
                    if (q.equals(tracked.get(p.getUUID()))) tracked.remove(p.getUUID());
                    else { tracked.put(p.getUUID(), q); StoryServer.get().quests().track(p, null); }
                    // The journal is rebuilt by StoryServer, so only the view is marked.
                    StoryServer.markView(p);
                    return true;
                }
                case "quest.abandon", "gps.toggle" -> {
                    // Nothing changes for our quests; only the view is refreshed.
                    if (!mine) return false;
                    StoryServer.markView(p);
                    return true;
                }
                default -> { }
            }
            return false;
        }
        // Standalone mode: this class owns the journal.
        switch (channel) {
            case "journal.request" -> sendJournal(p);
            case "quest.track" -> {
                // An unreadable payload changes nothing but still resends the journal.
                String q = questOf(json);
                if (q != null) {
                    if (q.equals(tracked.get(p.getUUID()))) tracked.remove(p.getUUID());
                    else tracked.put(p.getUUID(), q);
                }
                sendJournal(p);
            }
            // Board quests cannot be abandoned and the GPS has no state here, so both actions only
            // resend the journal.
            case "quest.abandon", "gps.toggle" -> sendJournal(p);
            default -> {
                // Unknown channels are left to other handlers.
                return false;
            }
        }
        return true;
    }

    /**
     * True for any id in the current draw of any period, including every tier quest, whatever the
     * player's tier or whether the quest was taken.
     */
    public static boolean isPeriodic(String id) {
        for (String period : PERIODS) {
            for (Def d : current(period)) {
                if (d.id().equals(id)) return true;
            }
        }
        return false;
    }

    /**
     * Returns the "quest" string field, or null when the payload is not valid JSON, not an object,
     * or lacks the field.
     */
    private static String questOf(String json) {
        try {
            return JsonParser.parseString(json).getAsJsonObject().get("quest").getAsString();
        } catch (Exception e) {
            return null;
        }
    }

    /** Envoie au joueur le journal de ses quêtes périodiques. */
    public static void sendJournal(ServerPlayer p) {
        // Sous orchestrateur, le journal est reconstruit par StoryServer : on marque seulement la vue.
        if (StoryServer.active()) {
            // Under StoryServer the journal is rebuilt there, so only the view is marked.
            StoryServer.markView(p);
            return;
        }
        // The standalone journal holds the quest entries, an empty sagas array and the tracked id
        // when there is one.
        JsonObject root = new JsonObject();
        root.add("quests", journalEntries(p));
        root.add("sagas", new com.google.gson.JsonArray());
        String t = tracked.get(p.getUUID());
        if (t != null) root.addProperty("tracked", t);
        StoryNet.send(p, "quest.journal", root.toString());
    }

    /** Quête pistée actuellement par le joueur (null = aucune). */
    public static String trackedOf(ServerPlayer p) {
        // Returns null when nothing is tracked.
        return tracked.get(p.getUUID());
    }

    /** Entrées du journal des quêtes périodiques d'un joueur. */
    public static com.google.gson.JsonArray journalEntries(ServerPlayer p) {
        // Lists only visible, taken quests: untaken board quests are left out, and tier quests
        // always count as taken.
        com.google.gson.JsonArray list = new com.google.gson.JsonArray();
        ZonedDateTime now = ZonedDateTime.now(ZONE);
        for (String period : PERIODS) {
            // Tier quests get no countdown, which switches the summary to the one-time text.
            String reset = period.equals("once") ? "" : until(nextReset(period, now));
            for (Def d : current(period)) {
                if (!visible(p, d)) continue;
                if (!taken(p.getUUID(), d)) continue; // pas encore prise : elle n'est pas dans le journal
                // Tier quests without an entry show as 0 and active; the fallback entry is not
                // stored in the map.
                Prog pr = progress.getOrDefault(pk(p.getUUID(), d), new Prog());
                JsonObject q = new JsonObject();
                q.addProperty("id", d.id());
                q.addProperty("name", d.name());
                q.addProperty("category", period);
                q.addProperty("status", pr.done ? "completed" : "active");
                q.addProperty("level", d.tier());
                q.addProperty("summary", d.description() + "\n\n"
                    + (pr.done ? "Terminée. " : "")
                    + (reset.isEmpty() ? "Une seule fois par joueur." : "Nouvelles quêtes dans " + reset + "."));
                q.addProperty("giver", "");
                JsonObject stage = new JsonObject();
                stage.addProperty("title", periodLabel(d.period()));
                stage.addProperty("description", "");
                q.add("stage", stage);
                com.google.gson.JsonArray objs = new com.google.gson.JsonArray();
                JsonObject ob = new JsonObject();
                ob.addProperty("label", d.label());
                // Clamped so the bar never passes the goal.
                ob.addProperty("cur", Math.min(pr.progress, d.amount()));
                ob.addProperty("max", d.amount());
                ob.addProperty("done", pr.done);
                objs.add(ob);
                q.add("objectives", objs);
                com.google.gson.JsonArray rw = new com.google.gson.JsonArray();
                if (d.coins() > 0) {
                    JsonObject c = new JsonObject();
                    c.addProperty("label", d.coins() + " pièces");
                    c.addProperty("amount", d.coins());
                    rw.add(c);
                }
                for (Reward r : d.items()) {
                    JsonObject c = new JsonObject();
                    // Item labels come from the registry description of each reward item.
                    net.minecraft.world.item.Item it = net.minecraft.core.registries.BuiltInRegistries.ITEM
                        .get(net.minecraft.resources.ResourceLocation.parse(r.item()));
                    c.addProperty("label", it.getDescription().getString());
                    c.addProperty("item", r.item());
                    c.addProperty("amount", r.count());
                    rw.add(c);
                }
                q.add("rewards", rw);
                q.add("history", new com.google.gson.JsonArray());
                // Always false, since these quests have no abandon path here.
                q.addProperty("canAbandon", false); // une quête du tableau ne s'abandonne pas
                list.add(q);
            }
        }
        return list;
    }

    /** Ouvre le panneau de quêtes chez le joueur. */
    public static void openBoard(ServerPlayer p) {
        // open=true makes the client open the screen; every refresh sends false.
        sendBoard(p, true);
    }

    /** Remplit le tableau : quêtes prenables, et progrès de celles déjà prises. */
    static void sendBoard(ServerPlayer p, boolean open) {
        // Sends one header per recurring period with its reset countdown, then every visible drawn
        // quest of that period, taken or not.
        ZonedDateTime now = ZonedDateTime.now(ZONE);
        JsonObject root = new JsonObject();
        root.addProperty("open", open);
        com.google.gson.JsonArray periods = new com.google.gson.JsonArray();
        com.google.gson.JsonArray list = new com.google.gson.JsonArray();
        for (String period : List.of("daily", "weekly", "monthly")) {
            JsonObject pe = new JsonObject();
            pe.addProperty("id", period);
            pe.addProperty("label", switch (period) {
                case "weekly" -> "Hebdomadaires";
                case "monthly" -> "Mensuelles";
                default -> "Journalières";
            });
            pe.addProperty("reset", until(nextReset(period, now)));
            periods.add(pe);
            for (Def d : current(period)) {
                if (!visible(p, d)) continue;
                // The entry gives the quest's status and current count.
                Prog pr = progress.get(pk(p.getUUID(), d));
                // Remise « à prendre » : s'affiche comme disponible.
                if (pr != null && !pr.taken) {
                    pr = null;
                }
                JsonObject q = new JsonObject();
                q.addProperty("id", d.id());
                q.addProperty("period", period);
                q.addProperty("name", d.name());
                q.addProperty("description", d.description());
                q.addProperty("label", d.label());
                q.addProperty("amount", d.amount());
                q.addProperty("tier", d.tier());
                q.addProperty("cur", pr == null ? 0 : Math.min(pr.progress, d.amount()));
                // Status is "available" with no taken entry, otherwise "completed" or "active".
                q.addProperty("status", pr == null ? "available" : pr.done ? "completed" : "active");
                q.addProperty("coins", d.coins());
                com.google.gson.JsonArray rw = new com.google.gson.JsonArray();
                for (Reward r : d.items()) {
                    net.minecraft.world.item.Item it = net.minecraft.core.registries.BuiltInRegistries.ITEM
                        .get(net.minecraft.resources.ResourceLocation.parse(r.item()));
                    // Items missing from the registry are left out of the board's reward list.
                    if (it == net.minecraft.world.item.Items.AIR) continue;
                    JsonObject c = new JsonObject();
                    c.addProperty("item", r.item());
                    c.addProperty("count", r.count());
                    c.addProperty("label", it.getDescription().getString());
                    rw.add(c);
                }
                q.add("rewards", rw);
                list.add(q);
            }
        }
        root.add("periods", periods);
        root.add("quests", list);
        StoryNet.send(p, "board.open", root.toString());
    }

    /** Le joueur prend une quête au panneau : à portée du panneau, sinon on lui dit de s'approcher. */
    static void take(ServerPlayer p, String id) {
        // Unreadable payloads from questOf arrive as null and are ignored.
        if (id == null) return;
        if (!PanneauQuetes.near(p, BOARD_REACH)) {
            p.displayClientMessage(Component.literal("Approche-toi du panneau de quêtes.")
                .withStyle(s -> s.withColor(0xE88A1E)), true);
            return;
        }
        Def def = null;
        // Only board periods are searched, so tier quests cannot be taken.
        for (String period : BOARD_PERIODS) {
            for (Def d : current(period)) {
                if (d.id().equals(id) && visible(p, d)) def = d;
            }
        }
        // The quest is no longer in the draw, because the period rolled over or the catalog was
        // reloaded, so the board is just refreshed.
        if (def == null) {
            sendBoard(p, false); // le panneau a vieilli : on le remplit à nouveau
            return;
        }
        String key = pk(p.getUUID(), def);
        Prog old = progress.get(key);
        // A quest already taken is not restarted; an entry set back to not-taken falls through and
        // is taken again.
        if (old != null && old.taken) {
            sendBoard(p, false); // déjà prise : rien à refaire
            return;
        }
        // The new entry replaces any reset one and starts at 0 with taken true; it is marked dirty
        // so the next flush stores the take.
        Prog pr = new Prog();
        pr.dirty = true;
        progress.put(key, pr);
        toast(p, "started", periodLabel(def.period()), def.name(), def.label() + " · 0 / " + def.amount());
        p.level().playSound(null, p.blockPosition(), net.minecraft.sounds.SoundEvents.BOOK_PAGE_TURN,
            net.minecraft.sounds.SoundSource.PLAYERS, 0.8F, 1.1F);
        journalDirty.add(p.getUUID());
        // Resending the board, and flagging the journal just above, let both show the new quest.
        sendBoard(p, false); // rafraîchit le panneau
    }

    // ── Catalogue ───────────────────────────────────────────────────────────────

    private static Def parse(JsonObject o) {
        // id, period, name, type and amount are required, and a missing one throws, which the
        // callers catch, log and skip. Missing description, target and label become "", coins
        // default to 0, tier to 1, and an item's count to 1.
        List<Reward> items = new ArrayList<>();
        if (o.has("items") && o.get("items").isJsonArray()) {
            for (JsonElement el : o.getAsJsonArray("items")) {
                JsonObject r = el.getAsJsonObject();
                items.add(new Reward(r.get("item").getAsString(),
                    r.has("count") ? r.get("count").getAsInt() : 1));
            }
        }
        return new Def(o.get("id").getAsString(), o.get("period").getAsString(),
            o.get("name").getAsString(), str(o, "description"),
            o.get("type").getAsString(), str(o, "target"), o.get("amount").getAsInt(),
            o.has("coins") ? o.get("coins").getAsInt() : 0, items,
            o.has("tier") ? o.get("tier").getAsInt() : 1, str(o, "label"));
    }

    private static String str(JsonObject o, String k) {
        // A missing key or a JSON null both give "".
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static Map<String, Object> toMap(Def d) {
        // Uses the same field names parse reads, so definitions written to the API read back as
        // equal records.
        List<Map<String, Object>> items = d.items().stream()
            .map(r -> SurvieApi.obj("item", r.item(), "count", r.count())).toList();
        return SurvieApi.obj("id", d.id(), "period", d.period(), "name", d.name(),
            "description", d.description(), "type", d.type(), "target", d.target(),
            "amount", d.amount(), "coins", d.coins(), "items", items, "tier", d.tier(),
            "label", d.label());
    }

    private static Def q(String id, String period, int tier, String name, String desc, String label,
                         String type, String target, int amount, int coins, Reward... items) {
        return new Def(id, period, name, desc, type, target, amount, coins, List.of(items), tier, label);
    }

    private static Reward it(String id, int n) {
        // Shorthand for a Reward, used in the catalog tables.
        return new Reward(id, n);
    }

    /**
     * Used when the API has no catalog or cannot be reached. All are recurring quests, so their
     * tier only shows as a level on the board and journal and never hides them.
     */
    static List<Def> defaults() {
        return List.of(
            // ── Journalières ──
            q("d_miner_coal", "daily", 1, "Charbon pour l'hiver",
                "Le forgeron manque de combustible. Rapporte-lui de quoi tenir la journée.",
                "Miner du charbon", "ore", "coal", 16, 40,
                it("minecraft:torch", 16)),
            q("d_miner_iron", "daily", 2, "Veine de fer",
                "Une veine de fer affleure quelque part. Va la chercher.",
                "Miner du fer", "ore", "iron", 8, 60,
                it("minecraft:iron_ingot", 2)),
            q("d_woodcutter", "daily", 1, "Bois de chauffe",
                "Les nuits sont fraîches : coupe du bois.",
                "Abattre des bûches", "log", "", 32, 40,
                it("minecraft:apple", 4)),
            q("d_digger", "daily", 1, "Terrassier",
                "Creuse, déblaie, aplanis : la terre ne bouge pas toute seule.",
                "Creuser terre, sable ou gravier", "dig", "", 64, 30),
            q("d_harvest", "daily", 1, "Jour de récolte",
                "Les champs n'attendent pas : récolte ce qui est mûr.",
                "Récolter des cultures", "harvest", "", 12, 45,
                it("minecraft:bone_meal", 8)),
            q("d_tomato", "daily", 2, "Rouge comme une tomate",
                "On demande des tomates pour la soupe du soir.",
                "Récolter des tomates", "harvest", "tomato", 6, 60),
            q("d_planter", "daily", 1, "Semailles",
                "Une graine aujourd'hui, un repas demain.",
                "Planter des graines", "plant", "", 10, 30),
            q("d_cook", "daily", 2, "Aux fourneaux",
                "Prépare quelques plats à la table de cuisine.",
                "Cuisiner des plats", "cook", "", 4, 60),
            q("d_hunter", "daily", 1, "Ronde de nuit",
                "Les monstres rôdent près des chemins. Fais le ménage.",
                "Vaincre des monstres", "kill", "", 15, 50,
                it("minecraft:arrow", 16)),
            q("d_zombies", "daily", 2, "Les morts ne dorment pas",
                "Une horde de zombies a été aperçue.",
                "Vaincre des zombies", "kill", "zombie", 10, 60),
            // ── Hebdomadaires ──
            q("w_miner", "weekly", 2, "Le filon de la semaine",
                "Les ateliers ont besoin de minerai, beaucoup de minerai.",
                "Miner des minerais", "ore", "", 80, 250,
                it("minecraft:iron_ingot", 8)),
            q("w_diamond", "weekly", 3, "Éclat de diamant",
                "Descends profond et ramène des diamants.",
                "Miner du diamant", "ore", "diamond", 5, 400,
                it("minecraft:golden_apple", 1)),
            q("w_lumber", "weekly", 2, "Scierie",
                "Un chantier se prépare : il faut du bois en quantité.",
                "Abattre des bûches", "log", "", 200, 250,
                it("minecraft:iron_axe", 1)),
            q("w_farmer", "weekly", 2, "Greniers pleins",
                "Remplis les greniers avant la fin de la semaine.",
                "Récolter des cultures", "harvest", "", 80, 300,
                it("minecraft:bone_meal", 32)),
            q("w_chef", "weekly", 2, "Le banquet",
                "Un banquet se prépare : cuisine en grande quantité.",
                "Cuisiner des plats", "cook", "", 25, 350),
            q("w_alchemist", "weekly", 3, "Apprenti herboriste",
                "Prépare des potions à la table d'alchimie.",
                "Préparer des potions", "brew", "", 6, 350,
                it("minecraft:glass_bottle", 8)),
            q("w_hunter", "weekly", 2, "Chasseur de monstres",
                "La milice offre une prime pour chaque monstre abattu.",
                "Vaincre des monstres", "kill", "", 100, 300,
                it("minecraft:arrow", 64)),
            q("w_fusion", "weekly", 3, "Graines d'exception",
                "Réussis des fusions à l'établi de fusion des graines.",
                "Réussir des fusions", "fuse", "", 5, 300),
            // ── Mensuelles ──
            q("m_miner", "monthly", 3, "Maître mineur",
                "Un mois entier sous terre : prouve ta valeur.",
                "Miner des minerais", "ore", "", 500, 1500,
                it("minecraft:diamond", 3)),
            q("m_farmer", "monthly", 3, "Grand cultivateur",
                "Nourris tout le serveur ce mois-ci.",
                "Récolter des cultures", "harvest", "", 400, 1500,
                it("minecraft:golden_carrot", 16)),
            q("m_chef", "monthly", 3, "Chef étoilé",
                "Le meilleur cuisinier du mois sera récompensé.",
                "Cuisiner des plats", "cook", "", 120, 1500,
                it("minecraft:cake", 1)),
            q("m_slayer", "monthly", 3, "Fléau des ténèbres",
                "Repousse les monstres qui menacent le monde.",
                "Vaincre des monstres", "kill", "", 500, 2000,
                it("minecraft:diamond", 2)),
            q("m_lumber", "monthly", 3, "Roi de la forêt",
                "Une forêt entière passe par ta hache.",
                "Abattre des bûches", "log", "", 1000, 1500,
                it("minecraft:golden_apple", 2))
        );
    }
}
