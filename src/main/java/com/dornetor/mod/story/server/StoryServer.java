/*
 * Runs the server side of the story system. onServerStarted creates the single instance only when
 * StoryApi reports itself enabled. The catalog bundle and each player's progress are then fetched
 * from that API on worker threads and applied back on the server thread through server.execute.
 * Static entry points used elsewhere read that instance and do nothing, or return false, while it
 * is null. Client messages arrive through ServerBridge into onMessage, which routes them to the
 * editor, dialogue and quest services. The server tick sends journal views every 5 ticks, ticks
 * quests every 10, saves dirty progress through flush every 100 and checks the catalog version
 * every 400.
 */
package com.dornetor.mod.story.server;

import com.dornetor.mod.bridge.ServerBridge;
import com.dornetor.mod.cine.Cinematics;
import com.dornetor.mod.entity.npc.NpcRegistry;
import com.dornetor.mod.server.Later;
import com.dornetor.mod.server.survie.SurvieQuests;
import com.dornetor.mod.story.StoryNet;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Le système narratif serveur : catalogue tiré de l'API, progression joueur
 * chargée à la connexion puis poussée par lots, transmission au client par
 * {@link StoryNet}.
 *
 * <p>Comportement sans l'API (`api.url`/`api.key` absents de
 * `survie-api.properties`) : le service reste éteint proprement — les services
 * appellent {@link #active()}/{@link #get()} et ignorent tout. Le catalogue est
 * relu au besoin (`/pnj recharger`) et périodiquement (contrôle de version).</p>
 */
public final class StoryServer {

    /**
     * Catalog key that reload asks StoryApi for, and the value stamped as "server" on proxy NPC
     * documents.
     */
    public static final String SERVER_ID = "survie";

    /**
     * Package-visible logger; the static helpers and the async callbacks in this class all log
     * through it.
     */
    static final Logger LOG = LogUtils.getLogger();

    /**
     * The single live instance. It is set in onServerStarted only when the API is enabled and
     * cleared last in onServerStopping. Each static entry point copies it into a local first, so
     * one call sees a consistent value.
     */
    private static StoryServer instance;

    /**
     * Server handle, used here to find online players and to hop back onto the server thread with
     * execute.
     */
    final MinecraftServer server;
    private final StoryCatalog catalog = new StoryCatalog();
    /**
     * Per-player progress keyed by UUID. An entry exists from login until logout, including while
     * its API load is still pending and loaded is false.
     */
    private final Map<UUID, PlayerStory> players = new ConcurrentHashMap<>();
    /**
     * Time of the last accepted npc.interact per player, in epoch milliseconds; only interact
     * reads or writes it.
     */
    private final Map<UUID, Long> interactDebounce = new HashMap<>();
    private final QuestEngine quests;
    private final DialogueRuntime dialogues;
    private final NpcService npcs;
    private final StorySagas sagas;
    private final EditorService editor;

    /**
     * Set only after a bundle loads without error, and it stays true across later failed reloads,
     * so the previous catalog keeps serving. It is volatile because pollVersion reads it from a
     * worker-thread callback.
     */
    private volatile boolean catalogLoaded;
    /**
     * Prevents overlapping bundle fetches. It is set before the fetch and cleared on the server
     * thread when the result arrives, whether the fetch succeeded or not.
     */
    private volatile boolean reloading;
    /**
     * Server ticks counted since this instance was created; every interval check in onServerTick
     * is a modulo on it.
     */
    private int tick;

    /**
     * Each service receives this instance as its only argument. The catalog is still empty at this
     * point; onServerStarted calls reload right after construction.
     */
    private StoryServer(MinecraftServer server) {
        this.server = server;
        this.quests = new QuestEngine(this);
        this.dialogues = new DialogueRuntime(this);
        this.npcs = new NpcService(this);
        this.sagas = new StorySagas(this);
        this.editor = new EditorService(this);
    }

    public EditorService editor() {
        return editor;
    }

    /** L'instance vivante, ou null si le système est éteint. */
    public static StoryServer get() {
        return instance;
    }

    public static boolean active() {
        return instance != null;
    }

    public StoryCatalog catalog() {
        return catalog;
    }

    public MinecraftServer server() {
        return server;
    }

    /**
     * Lance la quête {@code questId} pour {@code p} via le moteur de quêtes.
     * Faux si le système est hors ligne, le catalogue pas chargé, la quête absente
     * du catalogue ou l'état du joueur pas encore chargé. Vrai sans rien faire si
     * la quête est déjà active ; un état existant mais inactif est effacé avant
     * de relancer la quête.
     */
    public static boolean startQuest(ServerPlayer p, String questId) {
        StoryServer s = instance;
        // Quest ids unknown to this server's catalog are refused before any player state is
        // touched.
        if (s == null || !s.catalogLoaded || s.catalog.quest(questId) == null) return false;
        PlayerStory ps = s.player(p);
        if (ps == null || !ps.loaded) return false;
        PlayerStory.QuestState st = ps.quest(questId);
        if (st != null && st.active()) return true; // déjà entamée : inutile de relancer
        if (st != null) ps.deleteQuest(questId);    // inactive : on repart de zéro
        return s.quests.start(p, questId, true);
    }

    /**
     * Efface totalement la progression d'une quête (étape, complétion, suivi) pour
     * pouvoir la relancer à zéro. Sans effet si jamais commencée.
     */
    public static void resetQuest(ServerPlayer p, String questId) {
        StoryServer s = instance;
        PlayerStory ps = s == null ? null : s.player(p);
        if (ps == null || ps.quest(questId) == null) return;
        ps.deleteQuest(questId);
        // Clearing tracked and gps keeps the journal from pointing at a quest that no longer has
        // state. markMeta then queues those fields for the next flush, and the quest engine is
        // told through onStateChanged.
        if (questId.equals(ps.tracked)) ps.tracked = null;
        if (questId.equals(ps.gps)) ps.gps = null;
        ps.markMeta();
        s.quests.onStateChanged(p);
    }

    /**
     * Efface un flag joueur global (pas lié à une quête). Sans effet si absent.
     */
    public static void clearFlag(ServerPlayer p, String key) {
        StoryServer s = instance;
        PlayerStory ps = s == null ? null : s.player(p);
        if (ps == null) return;
        // Meta is marked dirty only when a value was actually removed, so clearing an absent key
        // causes no API write.
        if (ps.flags.remove(key) != null) ps.markMeta();
    }

    /** Vrai si le joueur a au moins un objectif de quête en cours auprès de ce PNJ. */
    public static boolean hasQuestTalk(ServerPlayer p, String npcId) {
        // Unlike hasTalk, a default dialogue does not count here; only quest objectives tied to
        // this NPC do.
        StoryServer s = instance;
        PlayerStory ps = s != null && s.catalogLoaded ? s.player(p) : null;
        return ps != null && ps.loaded && !s.quests.npcObjectives(ps, npcId).isEmpty();
    }

    public static boolean questActive(ServerPlayer p, String questId) {
        StoryServer s = instance;
        // No catalog or loaded check here: the result is false when the player has no entry, has
        // no state for this quest, or that state is inactive.
        PlayerStory ps = s == null ? null : s.player(p);
        PlayerStory.QuestState st = ps == null ? null : ps.quest(questId);
        return st != null && st.active();
    }

    /** Transmet un événement de jeu au moteur de quêtes ; une erreur est seulement journalisée. */
    public static void event(ServerPlayer p, String event) {
        StoryServer s = instance;
        if (s == null || !s.catalogLoaded || p == null) return;
        try {
            // The count passed to the engine is always 1 from this entry point.
            s.quests.trigger(p, event, 1);
        } catch (Exception ex) {
            LOG.warn("[Story] événement {} : {}", event, ex.toString());
        }
    }

    public QuestEngine quests() {
        return quests;
    }

    public DialogueRuntime dialogues() {
        return dialogues;
    }

    public NpcService npcs() {
        return npcs;
    }

    public StorySagas sagas() {
        return sagas;
    }

    public String serverId() {
        return SERVER_ID;
    }

    public ServerPlayer online(UUID id) {
        // Returns null for an offline player; the delayed and async callbacks use this to find a
        // player again by UUID.
        return server.getPlayerList().getPlayer(id);
    }

    /**
     * Vrai si ce PNJ a quelque chose à dire à ce joueur : un dialogue par défaut
     * ou un objectif de quête en cours. Faux si le système est éteint, le
     * catalogue pas chargé, le PNJ inconnu ou l'état du joueur pas chargé.
     */
    public static boolean hasTalk(ServerPlayer p, String npcId) {
        StoryServer s = instance;
        if (s == null || !s.catalogLoaded) return false;
        JsonObject npc = s.catalog.npc(npcId);
        PlayerStory ps = s.player(p);
        if (npc == null || ps == null || !ps.loaded) return false;
        // A non-blank dialogue id under the NPC's interaction object is enough; quest objectives
        // are checked only when that id is blank.
        if (!J.str(J.obj(npc, "interaction"), "dialogue").isBlank()) return true;
        return !s.quests.npcObjectives(ps, npcId).isEmpty();
    }

    /** Vrai si le joueur a une conversation PNJ en cours. */
    public static boolean talking(ServerPlayer p) {
        StoryServer s = instance;
        return s != null && s.dialogues.busy(p);
    }

    /** Ids des PNJ « proxy » en cours d'enregistrement — anti-doublon. */
    private static final Set<String> PROXY_PENDING = ConcurrentHashMap.newKeySet();

    /**
     * Crée ou met à jour la fiche d'un PNJ « proxy », l'enregistre via l'API puis
     * l'ajoute au catalogue et la pousse aux clients. Sans effet si la fiche existe
     * déjà avec le même proxy, le même monde et une position à moins de 3 blocs.
     */
    public static void ensureProxyNpc(String id, String name, String title,
            String proxy, String dim, double x, double y, double z, float yaw) {
        StoryServer s = instance;
        // Nothing happens while the system is off, before the catalog is loaded, or while a write
        // for this id is still in flight.
        if (s == null || !s.catalogLoaded || PROXY_PENDING.contains(id)) return;
        JsonObject cur = s.catalog.npc(id);
        if (cur != null) {
            JsonObject pos = J.obj(cur, "position");
            // Small drift is tolerated: each axis may differ by less than 3 blocks. A missing
            // coordinate falls back to 1e9, so a document without a position always counts as
            // changed. Example: stored x 100.0 and new x 102.4 differ by 2.4 and count as the
            // same, while 103.1 differs by 3.1 and triggers a rewrite.
            boolean same = proxy.equals(J.str(cur, "proxy"))
                    && dim.equals(J.str(cur, "world"))
                    && Math.abs(J.num(pos, "x", 1e9) - x) < 3
                    && Math.abs(J.num(pos, "y", 1e9) - y) < 3
                    && Math.abs(J.num(pos, "z", 1e9) - z) < 3;
            if (same) return;   // déjà à jour : rien à faire
        }
        // An existing document is deep-copied, so its other fields carry over and the catalog's
        // own object stays untouched until the API accepts the write. Only id, server, world,
        // proxy and position are overwritten.
        JsonObject doc = cur != null ? cur.deepCopy() : new JsonObject();
        doc.addProperty("id", id);
        doc.addProperty("server", s.serverId());
        // Name, title, the default player appearance, static look-at behaviour and an empty
        // interaction are written only for a new document. Later calls therefore never overwrite
        // an edited name or dialogue.
        if (cur == null) {
            doc.addProperty("name", name);
            doc.addProperty("title", title);
            doc.addProperty("nameVisible", true);
            JsonObject app = new JsonObject();
            app.addProperty("type", "player");
            app.addProperty("skin", "");
            doc.add("appearance", app);
            JsonObject b = new JsonObject();
            b.addProperty("mode", "static");
            b.addProperty("lookAtPlayers", true);
            doc.add("behavior", b);
            doc.add("interaction", new JsonObject());
        }
        doc.addProperty("world", dim);
        doc.addProperty("proxy", proxy);
        JsonObject pos = new JsonObject();
        // Coordinates are rounded to one decimal and yaw to a whole degree. Example: x 12.345
        // gives Math.round(123.45) / 10.0 = 12.3, and a yaw of 89.6 becomes 90.
        pos.addProperty("x", Math.round(x * 10) / 10.0);
        pos.addProperty("y", Math.round(y * 10) / 10.0);
        pos.addProperty("z", Math.round(z * 10) / 10.0);
        pos.addProperty("yaw", Math.round(yaw));
        doc.add("position", pos);
        // The id is marked pending before the async call, so a second call in the same tick
        // already returns early.
        PROXY_PENDING.add(id);
        // The document is serialised here on the server thread, so the worker thread only sends a
        // string.
        String json = doc.toString();
        CompletableFuture.supplyAsync(() -> StoryApi.putDoc("npcs", id, json))
                .thenAccept(ok -> s.server.execute(() -> {
                    PROXY_PENDING.remove(id);
                    if (!ok) {
                        LOG.warn("[Story] fiche PNJ {} non enregistrée", id);
                        return;
                    }
                    s.catalog.upsert("npcs", doc);
                    s.npcs.push(doc);
                    LOG.info("[Story] fiche PNJ {} ({}) à jour", id, name);
                }));
    }

    /** Vrai si la quête figure dans le catalogue de ce serveur. */
    public boolean isLocalQuest(String questId) {
        return questId != null && catalog.quest(questId) != null;
    }

    /** Ouvre la conversation avec ce PNJ, si le catalogue est chargé. */
    public static void talkTo(ServerPlayer p, String npcId) {
        StoryServer s = instance;
        // Unlike the npc.interact channel, this path applies no debounce and does not check for an
        // open dialogue before calling onNpcInteract.
        if (s == null || !s.catalogLoaded) return;
        s.dialogues.onNpcInteract(p, npcId);
    }

    public static void onServerStarted(ServerStartedEvent e) {
        // StoryApi.start runs before the enabled check; enabled() then decides whether any
        // instance is created at all.
        StoryApi.start(e.getServer());
        if (!StoryApi.enabled()) return; // API non configurée : le système reste éteint
        instance = new StoryServer(e.getServer());
        // The bridge listener is installed before the first reload, so client messages are already
        // routed while the catalog loads; the catalog-dependent entry points check catalogLoaded
        // themselves.
        ServerBridge.setStoryListener(instance::onMessage);
        instance.reload();
    }

    public static void onServerStopping(ServerStoppingEvent e) {
        if (instance == null) return;
        // Drain de sauvegarde : tout ce qui est encore sale part sur l'API.
        for (PlayerStory ps : instance.players.values()) instance.flush(ps);
        // Vide le registre des PNJ.
        NpcRegistry.sync("[]");
        // The API is stopped only after the flush loop above has issued its writes. instance is
        // cleared last, so every static entry point goes inert.
        StoryApi.stop();
        instance = null;
    }

    // ---------------------------------------------------------------
    // Catalogue
    // ---------------------------------------------------------------

    /** Recharge le paquet depuis l'API (asynchrone, fetch hors tick). */
    public void reload() {
        // A call made while a fetch is in flight returns at once; the result of the pending fetch
        // is what gets loaded.
        if (reloading) return;
        reloading = true;
        // The bundle is fetched on a worker thread and applied on the server thread, so load, the
        // NPC push and the journal marks all run on the tick thread.
        CompletableFuture.supplyAsync(() -> StoryApi.bundle(SERVER_ID)).thenAccept(bundle -> server.execute(() -> {
            // reloading is cleared before the result is checked, so after a failed fetch the next
            // version poll can retry. The 20 s in the warning matches pollVersion's interval of
            // 400 ticks.
            reloading = false;
            if (bundle == null) {
                LOG.warn("[Story] catalogue indisponible (API injoignable), nouvel essai dans 20 s");
                return;
            }
            try {
                // If load throws, catalogLoaded keeps its previous value and none of the following
                // steps run: no arrival setup, no NPC push, no journal refresh.
                catalog.load(bundle);
                catalogLoaded = true;
                // After catalogLoaded is set, the success path runs ArrivalStory.ensure on the new
                // catalog, pushes every NPC, marks every player's journal for the next flushViews
                // and refreshes the editor.
                ArrivalStory.ensure(this);
                npcs.pushAll();
                // Journaux à resynchroniser avec le nouveau catalogue.
                for (PlayerStory ps : players.values()) ps.markView();
                editor.refreshAll();
                LOG.info("[Story] catalogue v{} : {} PNJ, {} quêtes, {} dialogues",
                        catalog.version(), catalog.npcs().size(), catalog.quests().size(), catalog.dialogues().size());
            } catch (Exception ex) {
                LOG.warn("[Story] catalogue invalide : {}", ex.toString());
            }
        }));
    }

    private void pollVersion() {
        // The version is fetched and compared on the worker thread; only the reload is sent to the
        // server thread. A catalog that never loaded, or any version mismatch, triggers a reload.
        // Example: with v12 loaded, an answer of 13 reloads, while 12 or -1 does nothing.
        CompletableFuture.supplyAsync(StoryApi::version).thenAccept(v -> {
            if (v < 0) return;               // version négative = erreur : catalogue inchangé
            if (!catalogLoaded || v != catalog.version()) {
                server.execute(this::reload);
            }
        });
    }

    // ---------------------------------------------------------------
    // Progression joueurs
    // ---------------------------------------------------------------

    public PlayerStory player(ServerPlayer p) {
        // Returns the entry even while loaded is false; callers that need real progress check
        // ps.loaded themselves.
        return p == null ? null : players.get(p.getUUID());
    }

    private void loadPlayer(ServerPlayer p) {
        UUID id = p.getUUID();
        // The entry is created right away, or the existing one is reused when this runs again as a
        // retry. The saved state is then fetched asynchronously.
        PlayerStory ps = players.computeIfAbsent(id, PlayerStory::new);
        CompletableFuture.supplyAsync(() -> StoryApi.player(id)).thenAccept(json -> server.execute(() -> {
            // The test is on identity, not presence: after a logout and re-login the map holds a
            // new PlayerStory, and this stale result is dropped.
            if (players.get(id) != ps) return; // déconnecté entre-temps
            if (json == null) {
                // L'état joueur n'est jamais démarré à vide, sinon le prochain flush
                // écraserait ses données pendant une panne de l'API. On retente tant
                // que le joueur est en ligne.
                Later.run(200, () -> {
                    ServerPlayer again = online(id);
                    if (again != null) loadPlayer(again);
                });
                return;
            }
            try {
                ps.load(json);
                // Once a catalog is loaded, keepLocal runs straight after load, so quests missing
                // from this catalog never enter the live state or its later flushes.
                if (catalogLoaded) keepLocal(ps);
            } catch (Exception ex) {
                LOG.warn("[Story] état joueur illisible pour {} : {}", p.getGameProfile().getName(), ex.toString());
                ps.loaded = true; // on joue avec du vide plutôt que rien
            }
            // Runs on both the parsed and the unreadable path, so the journal goes out on the next
            // flushViews either way.
            ps.markView();
        }));
    }

    /**
     * Ne conserve que l'état des quêtes présentes dans le catalogue de ce serveur ;
     * le suivi et le GPS d'une quête absente sont abandonnés.
     */
    private void keepLocal(PlayerStory ps) {
        // Checked against the current catalog, so a quest dropped by a later reload is removed on
        // the next call. gps is cleared only together with an out-of-catalog tracked quest.
        ps.quests.keySet().removeIf(id -> !isLocalQuest(id));
        if (ps.tracked != null && !isLocalQuest(ps.tracked)) {
            ps.tracked = null;
            ps.gps = null;
        }
    }

    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        // Only server-side player entities start a load.
        if (instance == null || !(e.getEntity() instanceof ServerPlayer p)) return;
        instance.loadPlayer(p);
    }

    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (instance == null || !(e.getEntity() instanceof ServerPlayer p)) return;
        // The dialogue is closed while the player's state is still in the map. Removing the entry
        // then makes any pending loadPlayer result discard itself, and the remaining changes are
        // flushed.
        instance.dialogues.onClose(p);
        PlayerStory ps = instance.players.remove(p.getUUID());
        if (ps != null) instance.flush(ps);
    }

    /** Transmet au moteur de quêtes les morts causées par un joueur. */
    public static void onDeath(LivingDeathEvent e) {
        if (instance == null || !instance.catalogLoaded) return;
        // The kill is credited to the entity the damage source reports as its cause, but only when
        // that entity is a server player.
        if (e.getSource().getEntity() instanceof ServerPlayer killer) {
            instance.quests.onKill(killer, e.getEntity());
        }
    }

    // ---------------------------------------------------------------
    // Entrées joueur (messages client → serveur)
    // ---------------------------------------------------------------

    private void interact(ServerPlayer p, String npcId) {
        // Debounce example: a click accepted at 1000 ms blocks one at 1300 (300 < 400). The stamp
        // does not move for a dropped click, so a click at 1450 goes through (450 since 1000). The
        // stamp is updated before the dialogue check, so a click refused because of an open
        // dialogue still starts a new window.
        long now = System.currentTimeMillis();
        Long last = interactDebounce.get(p.getUUID());
        if (last != null && now - last < 400) return; // debounce ~400 ms
        interactDebounce.put(p.getUUID(), now);
        if (dialogues.inDialogue(p)) return; // un dialogue en cours a le monopole
        dialogues.onNpcInteract(p, npcId);
    }

    private void onMessage(UUID uuid, String channel, String json) {
        // When called off the server thread, the call is re-queued with execute and re-enters
        // here, where this check then passes.
        if (!server.isSameThread()) {
            server.execute(() -> onMessage(uuid, channel, json));
            return;
        }
        ServerPlayer p = online(uuid);
        // Messages from players who are no longer online are dropped.
        if (p == null) return;
        JsonObject o;
        try {
            // A null or blank payload becomes an empty object, so payload-less channels such as
            // dialogue.close still work. JSON that is not an object makes getAsJsonObject throw
            // and is ignored like unparsable text.
            o = json == null || json.isBlank() ? new JsonObject() : JsonParser.parseString(json).getAsJsonObject();
        } catch (Exception ex) {
            return; // payload illisible : on ignore
        }
        // Les messages de l'éditeur de contenu sont traités à part.
        if (editor.onMessage(p, channel, o)) return;
        // The quest id is read once for every channel and is null when the field is absent.
        // quest.track and gps.toggle receive that null as is, while quest.abandon is skipped
        // without an id.
        String quest = J.has(o, "quest") ? J.str(o, "quest") : null;
        switch (channel) {
            case "npc.interact" -> interact(p, J.str(o, "npc"));
            // A missing choice index arrives as -1, passed along with the optional answer text.
            case "dialogue.choose" -> dialogues.onChoose(p, J.integer(o, "i", -1), J.str(o, "answer"));
            case "dialogue.close" -> dialogues.onClose(p);
            case "journal.request" -> markView(p);
            case "quest.track" -> quests.track(p, quest);
            case "quest.abandon" -> { if (quest != null) quests.abandon(p, quest); }
            case "gps.toggle" -> quests.toggleGps(p, quest);
            default -> { /* canal inconnu : ignoré */ }
        }
    }

    // ---------------------------------------------------------------
    // Sorties joueur (serveur → client) — les services y ont accès
    // ---------------------------------------------------------------

    public void send(ServerPlayer p, String channel, JsonObject payload) {
        // Every server-to-client story message goes through here as a JSON string on the given
        // StoryNet channel.
        StoryNet.send(p, channel, payload.toString());
    }

    /**
     * Demande le renvoi du journal et des marqueurs de ce joueur au prochain
     * passage de {@link #flushViews}.
     */
    public static void markView(ServerPlayer p) {
        // No-op while the system is off or the player has no entry.
        if (instance == null) return;
        PlayerStory ps = instance.player(p);
        if (ps != null) ps.markView();
    }

    // ---------------------------------------------------------------
    // Tick : vues, moteur de quêtes, autosave, contrôle de version
    // ---------------------------------------------------------------

    public static void onServerTick(ServerTickEvent.Post e) {
        // The intervals assume the usual 20 ticks per second. At tick 400 all four blocks run, in
        // this order: views, quest and dialogue ticks, autosave, version poll.
        if (instance == null) return;
        StoryServer s = instance;
        s.tick++;
        // Views go out at most every 5 ticks, so several markView calls within that window cost a
        // single journal send.
        if (s.tick % 5 == 0) s.flushViews();
        // Quest and dialogue ticks run only once a catalog is loaded. tickPlayer is called for
        // every online player, including players whose state is still loading.
        if (s.tick % 10 == 0 && s.catalogLoaded) {
            for (ServerPlayer p : s.server.getPlayerList().getPlayers()) {
                s.quests.tickPlayer(p);
            }
            s.dialogues.tick();
        }
        if (s.tick % 100 == 0) { // autosave ~toutes les 5 s
            for (PlayerStory ps : s.players.values()) s.flush(ps);
        }
        if (s.tick % 400 == 0) s.pollVersion(); // ~toutes les 20 s
    }

    /**
     * Envoie journal et marqueurs à chaque joueur en ligne dont la vue est marquée
     * à rafraîchir, puis la remet à l'état propre.
     */
    private void flushViews() {
        if (!catalogLoaded) return;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            PlayerStory ps = players.get(p.getUUID());
            if (ps == null || !ps.loaded || !ps.viewDirty) continue;
            // The flag is cleared first; after that the player is skipped until something marks
            // the view again.
            ps.viewDirty = false;
            keepLocal(ps);                            // purge les quêtes hors de ce catalogue
            JsonObject journal = quests.journal(p, ps);
            // Ajoute les entrées de journal propres au mode survie.
            JsonArray arr = journal.getAsJsonArray("quests");
            // Survival-mode entries are appended to the engine journal's quests array, so the
            // client gets both in one message; the engine journal is expected to contain that
            // array.
            for (JsonElement q : SurvieQuests.journalEntries(p)) arr.add(q);
            // Sans quête suivie côté moteur, reprend celle suivie côté survie.
            if (!journal.has("tracked")) {
                String t = SurvieQuests.trackedOf(p);
                if (t != null) journal.addProperty("tracked", t);
            }
            send(p, "quest.journal", journal);
            // Markers are sent in the same iteration as the journal, so the two are always
            // refreshed together.
            send(p, "npc.markers", quests.markers(p, ps));
        }
    }

    private void flush(PlayerStory ps) {
        // Works in two phases. The dirty sets and meta are copied and cleared under the
        // PlayerStory monitor, then the API writes happen outside it, so changes made meanwhile
        // land in the fresh sets for the next flush. Unloaded states are never written, which
        // keeps a pending load from overwriting saved data.
        if (!ps.loaded) return;
        Set<String> dirty;
        Set<String> deleted;
        String meta;
        synchronized (ps) {
            dirty = new HashSet<>(ps.dirtyQuests);
            deleted = new HashSet<>(ps.deletedQuests);
            // Meta is serialised inside the lock, so the snapshot matches the moment metaDirty is
            // cleared.
            meta = ps.metaDirty ? ps.metaJson().toString() : null;
            ps.dirtyQuests.clear();
            ps.deletedQuests.clear();
            ps.metaDirty = false;
        }
        for (String id : dirty) {
            // A quest marked dirty whose state is gone by now is skipped.
            PlayerStory.QuestState st = ps.quest(id);
            if (st != null) StoryApi.putPlayerQuest(ps.uuid, id, st.toJson().toString());
        }
        for (String id : deleted) StoryApi.deletePlayerQuest(ps.uuid, id);
        if (meta != null) StoryApi.putPlayerMeta(ps.uuid, meta);
    }

    // ---------------------------------------------------------------
    // Commandes admin : /pnj
    // ---------------------------------------------------------------

    public static void registerCommands(RegisterCommandsEvent e) {
        // /pnj and its subcommands require permission level 2 and act on the caller's own player;
        // getPlayerOrException throws for sources that are not players.
        e.getDispatcher().register(Commands.literal("pnj")
                .requires(src -> src.hasPermission(2))
                .executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    StoryServer s = instance;
                    // With the system off, only the configuration hint is shown. Otherwise the
                    // message gives the catalog version, the NPC count, the load flag, the
                    // caller's state (absent, loading, or loaded with its quest count) and whether
                    // a dialogue is open.
                    String msg = s == null
                            ? "Système PNJ éteint (api.url/api.key absents de survie-api.properties ?)"
                            : "Catalogue v" + s.catalog.version() + " (" + s.catalog.npcs().size()
                            + " PNJ, chargé : " + s.catalogLoaded + ") · ton état : "
                            + (s.player(p) == null ? "absent" : (s.player(p).loaded
                            ? "chargé, " + s.player(p).quests.size() + " quête(s)" : "en chargement"))
                            + " · dialogue ouvert : " + s.dialogues.inDialogue(p);
                    c.getSource().sendSuccess(() -> Component.literal(msg), false);
                    return 1;
                })
                .then(Commands.literal("recharger").executes(c -> {
                    // The confirmation is sent even when the system is off and nothing reloads.
                    if (instance != null) instance.reload();
                    c.getSource().sendSuccess(() -> Component.literal("Catalogue en rechargement"), false);
                    return 1;
                }))
                .then(Commands.literal("reset").executes(c -> {
                    if (instance != null) instance.resetPlayer(c.getSource().getPlayerOrException());
                    c.getSource().sendSuccess(() -> Component.literal("Histoire du joueur effacée"), false);
                    return 1;
                })));
        // /story is registered on the same dispatcher right after /pnj.
        registerStory(e.getDispatcher());
    }

    private static void registerStory(CommandDispatcher<CommandSourceStack> d) {
        // Suggestions read the catalog's quest ids on each request, so they follow reloads; none
        // are offered while the system is off.
        SuggestionProvider<CommandSourceStack> questIds = (ctx, b) ->
                SharedSuggestionProvider.suggest(
                        instance == null ? List.<String>of() : instance.catalog.quests().keySet(), b);
        // Returns true after sending the failure message when the system is off. Every /story
        // handler tests it first and returns 0, so instance is non-null past that check.
        Function<CommandContext<CommandSourceStack>, Boolean> off = c -> {
            if (instance != null) return false;
            c.getSource().sendFailure(Component.literal("Système narratif éteint (survie-api.properties ?)"));
            return true;
        };
        d.register(Commands.literal("story")
                .requires(src -> src.hasPermission(2))
                .executes(c -> {
                    // /story with no argument opens the editor for the caller, the same as /story
                    // editor.
                    if (off.apply(c)) return 0;
                    instance.editor.open(c.getSource().getPlayerOrException());
                    return 1;
                })
                // ===== Éditeur de contenu =======================================
                .then(Commands.literal("editor").executes(c -> {
                    if (off.apply(c)) return 0;
                    instance.editor.open(c.getSource().getPlayerOrException());
                    return 1;
                }))
                .then(Commands.literal("recharger").executes(c -> {
                    if (off.apply(c)) return 0;
                    instance.reload();
                    c.getSource().sendSuccess(() -> Component.literal("Catalogue narratif en rechargement"), false);
                    return 1;
                }))
                .then(Commands.literal("exporter")
                        .then(Commands.argument("type", StringArgumentType.word())
                                .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                        List.of("npcs", "quests", "dialogues", "sagas", "cinematiques"), b))
                                .then(Commands.argument("id", StringArgumentType.word())
                                        .executes(c -> {
                                            if (off.apply(c)) return 0;
                                            String kind = StringArgumentType.getString(c, "type");
                                            String id = StringArgumentType.getString(c, "id");
                                            // Each catalog kind maps to its catalog map;
                                            // cinematiques and unknown kinds give null here.
                                            Map<String, JsonObject> m = switch (kind) {
                                                case "npcs" -> instance.catalog.npcs();
                                                case "quests" -> instance.catalog.quests();
                                                case "dialogues" -> instance.catalog.dialogues();
                                                case "sagas" -> instance.catalog.sagas();
                                                default -> null;
                                            };
                                            // Cinématiques : hors catalogue, exportées par Cinematics.
                                            JsonObject doc = "cinematiques".equals(kind)
                                                    ? Cinematics.exportCine(c.getSource().getServer(), id)
                                                    : (m == null ? null : m.get(id));
                                            if (doc == null) {
                                                c.getSource().sendFailure(
                                                        Component.literal("Introuvable : " + kind + " " + id));
                                                return 0;
                                            }
                                            try {
                                                Path dir = storyDir(c.getSource().getServer());
                                                // The wrapper records the kind, plus the id for
                                                // cinematiques only; the importer reads the same
                                                // kind, id and doc fields back.
                                                JsonObject wrap = new JsonObject();
                                                wrap.addProperty("kind", kind);
                                                if ("cinematiques".equals(kind)) wrap.addProperty("id", id);
                                                wrap.add("doc", doc.deepCopy());
                                                // The file name is the id alone, so an export
                                                // replaces any earlier file with the same id.
                                                Path f = dir.resolve(id + ".json");
                                                // Pretty printing with HTML escaping turned off
                                                // keeps characters such as <, > and & literal in the
                                                // file.
                                                Files.writeString(f,
                                                        new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(wrap));
                                                c.getSource().sendSuccess(
                                                        () -> Component.literal("Exporté : " + f), false);
                                                return 1;
                                            } catch (Exception ex) {
                                                c.getSource().sendFailure(Component.literal("Export impossible : " + ex));
                                                return 0;
                                            }
                                        }))))
                .then(Commands.literal("importer")
                        .then(Commands.argument("fichier", StringArgumentType.word())
                                .executes(c -> {
                                    if (off.apply(c)) return 0;
                                    String name = StringArgumentType.getString(c, "fichier");
                                    var src = c.getSource();
                                    try {
                                        // .json is appended unless the argument already ends with
                                        // it, so foo and foo.json both read foo.json.
                                        Path f = storyDir(src.getServer()).resolve(name.endsWith(".json") ? name : name + ".json");
                                        JsonElement root = JsonParser.parseString(Files.readString(f));
                                        // A file may hold one wrapper object or an array of them.
                                        // A single object is put into a one-element array, so both
                                        // shapes go through the same loop.
                                        JsonArray list = root.isJsonArray() ? root.getAsJsonArray() : new JsonArray();
                                        if (!root.isJsonArray()) list.add(root);
                                        for (JsonElement el : list) {
                                            JsonObject o = el.getAsJsonObject();
                                            // Cinematics are stored through Cinematics.importCine
                                            // using the wrapper's id. Every other kind goes to the
                                            // editor with a callback that both logs each message
                                            // and sends it to the command source.
                                            if ("cinematiques".equals(o.get("kind").getAsString())) {
                                                String cid = o.get("id").getAsString();
                                                Cinematics.importCine(src.getServer(), cid, o.getAsJsonObject("doc"));
                                                LOG.info("[Story] import {} : cinématique {}", name, cid);
                                                src.sendSystemMessage(Component.literal("Enregistré : cinématique " + cid));
                                                continue;
                                            }
                                            instance.editor.importDoc(o.get("kind").getAsString(),
                                                    o.getAsJsonObject("doc"),
                                                    msg -> {
                                                        LOG.info("[Story] import {} : {}", name, msg);
                                                        src.sendSystemMessage(Component.literal(msg));
                                                    });
                                        }
                                        // An exception anywhere in the loop stops it and reports
                                        // failure; documents handled before it are not rolled
                                        // back.
                                        src.sendSuccess(
                                                () -> Component.literal("Import de " + list.size() + " document(s) lancé"), false);
                                        // The command result is the number of documents found in
                                        // the file.
                                        return list.size();
                                    } catch (Exception ex) {
                                        src.sendFailure(Component.literal("Import impossible : " + ex));
                                        return 0;
                                    }
                                })))
                .then(questCmd("start", questIds, off))
                .then(questCmd("complete", questIds, off))
                .then(Commands.literal("stage")
                        .then(Commands.argument("joueur", EntityArgument.player())
                                .then(Commands.argument("quete", StringArgumentType.word())
                                        .suggests(questIds)
                                        .then(Commands.argument("etape", StringArgumentType.word())
                                                .executes(c -> {
                                                    if (off.apply(c)) return 0;
                                                    // Forces the named stage through the quest engine;
                                                    // the command reports success whatever setStage did.
                                                    instance.quests.setStage(
                                                            EntityArgument.getPlayer(c, "joueur"),
                                                            StringArgumentType.getString(c, "quete"),
                                                            StringArgumentType.getString(c, "etape"));
                                                    c.getSource().sendSuccess(() -> Component.literal("Étape forcée"), false);
                                                    return 1;
                                                })))))
                .then(Commands.literal("reset")
                        .then(Commands.argument("joueur", EntityArgument.player())
                                .executes(c -> {
                                    if (off.apply(c)) return 0;
                                    // Full reset of the target player, the same as /pnj reset but
                                    // for any online player.
                                    ServerPlayer t = EntityArgument.getPlayer(c, "joueur");
                                    instance.resetPlayer(t);
                                    c.getSource().sendSuccess(() -> Component.literal(
                                            "Progression narrative de " + t.getGameProfile().getName() + " effacée"), false);
                                    return 1;
                                })
                                .then(Commands.argument("quete", StringArgumentType.word())
                                        .suggests(questIds)
                                        .executes(c -> {
                                            if (off.apply(c)) return 0;
                                            ServerPlayer t = EntityArgument.getPlayer(c, "joueur");
                                            String q = StringArgumentType.getString(c, "quete");
                                            // Only the quest state is deleted and the engine
                                            // notified. Unlike resetQuest, tracked, gps and meta
                                            // are left as they are.
                                            PlayerStory ps = instance.player(t);
                                            if (ps != null) {
                                                ps.deleteQuest(q);
                                                instance.quests.onStateChanged(t);
                                            }
                                            c.getSource().sendSuccess(() -> Component.literal("Quête " + q + " réinitialisée"), false);
                                            return 1;
                                        }))))
                .then(Commands.literal("flag")
                        .then(Commands.argument("joueur", EntityArgument.player())
                                .then(Commands.argument("cle", StringArgumentType.word())
                                        .executes(c -> flag(c, null, off))
                                        .then(Commands.argument("valeur", StringArgumentType.greedyString())
                                                .executes(c -> flag(c, StringArgumentType.getString(c, "valeur"), off))))))
        );
    }

    /** Dossier d'échange pour {@code /story exporter|importer} — {@code <dossier serveur>/dornetor_story/}. */
    private static Path storyDir(MinecraftServer s) throws IOException {
        // createDirectories does nothing when the folder already exists, so every export and
        // import can call this.
        Path dir = s.getServerDirectory().resolve("dornetor_story");
        Files.createDirectories(dir);
        return dir;
    }

    /**
     * Builds the start and complete subcommands from one tree. The handler branches on the
     * captured name, and any name other than start takes the complete branch.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> questCmd(String name,
                                                                       SuggestionProvider<CommandSourceStack> questIds,
                                                                       Function<CommandContext<CommandSourceStack>, Boolean> off) {
        return Commands.literal(name)
                .then(Commands.argument("joueur", EntityArgument.player())
                        .then(Commands.argument("quete", StringArgumentType.word())
                                .suggests(questIds)
                                .executes(c -> {
                                    if (off.apply(c)) return 0;
                                    ServerPlayer t = EntityArgument.getPlayer(c, "joueur");
                                    String q = StringArgumentType.getString(c, "quete");
                                    if ("start".equals(name)) {
                                        // Starts the quest through the engine directly, without
                                        // startQuest's checks or its clearing of an inactive
                                        // earlier state; the reply names both refusal cases.
                                        boolean ok = instance.quests.start(t, q, true);
                                        c.getSource().sendSuccess(() -> Component.literal(
                                                ok ? "Quête lancée" : "Impossible (déjà en cours ou inconnue)"), false);
                                    } else {
                                        // Completion is forced with a null third argument and is
                                        // always reported as done.
                                        instance.quests.complete(t, q, null);
                                        c.getSource().sendSuccess(() -> Component.literal("Quête terminée"), false);
                                    }
                                    return 1;
                                })));
    }

    /**
     * With a value the key is set, and without one it is removed; the greedy argument lets values
     * contain spaces. A player with no state entry gets 0 and no message. Meta is marked dirty in
     * both cases, so the next flush writes it.
     */
    private static int flag(CommandContext<CommandSourceStack> c, String value,
                            Function<CommandContext<CommandSourceStack>, Boolean> off)
            throws CommandSyntaxException {
        if (off.apply(c)) return 0;
        ServerPlayer t = EntityArgument.getPlayer(c, "joueur");
        String key = StringArgumentType.getString(c, "cle");
        PlayerStory ps = instance.player(t);
        if (ps == null) return 0;
        if (value != null) ps.flags.put(key, value);
        else ps.flags.remove(key);
        ps.markMeta();
        c.getSource().sendSuccess(() -> Component.literal("Flag " + key + " = " + (value != null ? value : "(effacé)")), false);
        return 1;
    }

    /** Recommence l'histoire d'un joueur (reset complet, API + client). */
    public void resetPlayer(ServerPlayer p) {
        // Empties the local state and drops its pending dirty and deleted sets with metaDirty
        // false, so the next flush sends nothing old. StoryApi.resetPlayer then clears the stored
        // copy, and markView sends the empty journal on the next flushViews.
        PlayerStory ps = player(p);
        if (ps == null) return;
        // The dialogue is ended first, while the quest state still exists.
        dialogues.end(p);
        ps.quests.clear();
        ps.flags.clear();
        ps.tracked = null;
        ps.gps = null;
        ps.dirtyQuests.clear();
        ps.deletedQuests.clear();
        ps.metaDirty = false;
        ps.markView();
        StoryApi.resetPlayer(p.getUUID());
    }
}
