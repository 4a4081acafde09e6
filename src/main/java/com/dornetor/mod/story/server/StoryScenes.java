/*
 * Stages a per-player NPC encounter: start registers a Scene in SCENES under the player's UUID,
 * and the server tick loop drives it from a delayed spawn through the HIDE, COME and LEAVE moves,
 * opening the scene dialogue and waiting afterwards, until finish or dormant ends or suspends it.
 * Scenes whose config has a doneFlag are saved as JSON in the player's persistent data under KEY.
 * They come back through onLogin, then a PENDING countdown, then resume, which calls start again.
 * Every path that drops a scene calls vanish so the entity is discarded and its opened doors
 * closed, and sweep discards any TAG-carrying NPC no live scene references.
 */
package com.dornetor.mod.story.server;

import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.entity.npc.FoxNpcEntity;
import com.dornetor.mod.entity.npc.NpcDefinition;
import com.dornetor.mod.entity.npc.NpcRegistry;
import com.dornetor.mod.paths.Chemins;
import com.dornetor.mod.paths.Doors;
import com.dornetor.mod.story.StoryNet;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Mise en scène : fait apparaître près du joueur un PNJ <b>bien réel</b> (un FoxNpcEntity tagué,
 * réservé à ce joueur), caché derrière un arbre ou au début d'un tracé, qui vient lui parler puis repart.
 *
 * <p>  - <b>Obligatoire</b> (mandatory) : tant que la scène n'est pas terminée, le PNJ attend et rouvre
 *     le dialogue (bulle + invitation) quand le joueur s'éloigne. Mode "start" : le dialogue s'ouvre
 *     dès l'apparition ; mode "arrive" : le PNJ s'approche d'abord.
 *   - <b>Facultative</b> : après 2 min d'attente sans suite, dormance silencieuse puis nouvel essai
 *     tant que le flag n'est pas posé.</p>
 *
 * <p>Pilotage total par le JSON de la scène.</p>
 */
@EventBusSubscriber(modid = "foxdeathmod")
public final class StoryScenes {

    /**
     * Persistent-data key holding the scene config as a JSON string; written by start only when a
     * doneFlag exists, removed by finish on completion, by openDialogue when the dialogue is
     * missing, or by resume when the JSON cannot be parsed.
     */
    private static final String KEY = "dornetor_scene";
    /** Tag anti-fuite : toute entité qui le porte est une sentinelle de scène jetable. */
    public static final String TAG = "dornetor_scene_pnj";
    /** Attente avant un nouvel essai après une mise en dormance. */
    private static final int RETRY = 1200;

    /** Ce que fait le PNJ de mise en scène : il se cache, vient, ou repart. */
    private enum Move { HIDE, COME, LEAVE }

    /** Une scène en cours. */
    private static final class Scene {
        /**
         * Scene state is only touched from the server tick and the event handlers below; the
         * counters are all in ticks.
         */
        final UUID player;
        final JsonObject cfg;
        final String npcId;
        /**
         * Null means "not spawned yet" (tick then only runs trySpawn) or "already vanished";
         * vanish clears it before discarding the entity.
         */
        FoxNpcEntity actor;
        NpcDefinition def;

        Move move = Move.HIDE;
        /**
         * Counted down by trySpawn; a spawn attempt happens only when it reaches zero.
         */
        int delay;        // attente d'apparition
        int age;          // ticks vécus
        /**
         * Reset to 0 by come, startLeave, trySpawn and dormant, so the modulo checks in comeTick,
         * followRoute and leaveTick are relative to the current phase.
         */
        int moveT;        // chrono propre à la phase de déplacement
        /**
         * Number of consecutive 20-tick checks in which the NPC moved less than 0.3 blocks (0.09
         * squared).
         */
        int stuck;
        /**
         * Consecutive ticks during LEAVE in which visible returned false; reset to 0 as soon as
         * the player sees the NPC.
         */
        int unseen;
        /**
         * Countdown in waitTick calls to the next invitation bubble and action-bar hint.
         */
        int hintT;

        /**
         * True from a successful openScene until tick sees the dialogue system no longer busy for
         * this player.
         */
        boolean inTalk;
        boolean talkedOnce;
        boolean waiting;
        /**
         * Value of age when waiting began; optional scenes go dormant 2400 ticks later.
         */
        int waitSince;
        /**
         * Earliest age at which a mandatory scene may reopen its dialogue.
         */
        int reopenAt;

        /**
         * NPC position at the previous stuck check; compared against the current position to
         * detect no progress.
         */
        Vec3 last;
        Vec3 target;
        Vec3 leaveFrom;
        /**
         * Waypoint list being followed (arrival path or leave path), with routeI the index of the
         * current waypoint; null means plain navigation.
         */
        List<Vec3> route;
        int routeI;
        /**
         * Ticked while following a route and closed by vanish, so doors the NPC passes are not
         * left in their changed state.
         */
        final Doors doors = new Doors();

        Scene(UUID player, JsonObject cfg) {
            this.player = player;
            this.cfg = cfg;
            // Blank only if the config has no "npc"; start rejects such configs before building a
            // Scene.
            this.npcId = J.str(cfg, "npc");
        }
    }

    /**
     * At most one scene per player UUID; start replaces any previous one.
     */
    private static final Map<UUID, Scene> SCENES = new HashMap<>();
    /**
     * Ticks remaining before a reconnecting player's saved scene is resumed.
     */
    private static final Map<UUID, Integer> PENDING = new HashMap<>();

    private StoryScenes() {}

    // ===== Actions & interactions publiques (appelées par le contenu / l'entité) =====

    /** Lance (ou relance) une mise en scène sur ce joueur. Ne fait rien si le PNJ n'est pas défini. */
    public static void start(ServerPlayer player, JsonObject cfg) {
        // Without an NPC id nothing could ever spawn, so the scene is refused and nothing is
        // stored.
        if (J.str(cfg, "npc").isBlank()) { StoryServer.LOG.warn("[Story] scène sans PNJ : {}", cfg); return; }
        Scene old = SCENES.remove(player.getUUID());
        // The old entity is discarded without smoke, so a restart never leaves two staged NPCs for
        // one player.
        if (old != null) vanish(player, old, false); // jamais deux apparitions pour un même joueur
        // The config is deep-copied, so later edits to the caller's JsonObject do not reach the
        // running scene.
        Scene scene = new Scene(player.getUUID(), cfg.deepCopy());
        // Delay is clamped to 1..400 ticks; for example 0 becomes 1, 1000 becomes 400, and a
        // missing value gives 10.
        scene.delay = Math.max(1, Math.min(400, J.integer(cfg, "delay", 10)));
        SCENES.put(player.getUUID(), scene);
        // Survit aux déconnexions : le PNJ réapparaît à la reconnexion.
        if (!J.str(cfg, "doneFlag").isBlank())
            player.getPersistentData().putString(KEY, scene.cfg.toString());
    }

    /** "leave" : le PNJ de scène repart ; toute autre valeur : il s'approche s'il est encore caché. */
    public static void move(ServerPlayer player, String move) {
        // Does nothing before the NPC has spawned; a "leave" sent during phase 1 is ignored rather
        // than queued.
        Scene scene = SCENES.get(player.getUUID());
        if (scene == null || scene.actor == null) return;
        if ("leave".equals(move)) startLeave(player, scene);
        else if (scene.move == Move.HIDE) come(scene);
    }

    /** Clic droit sur une sentinelle de scène. {@code true} = la sentinelle a traité le clic
     *  (la fiche du PNJ, propre au joueur, ne doit alors PAS s'ouvrir). */
    public static boolean interact(ServerPlayer player, FoxNpcEntity npc) {
        // Untagged NPCs return false so their normal interaction runs; a tagged NPC always
        // swallows the click, even one belonging to another player's scene.
        if (!npc.getTags().contains(TAG)) return false;
        Scene scene = SCENES.get(player.getUUID());
        // Clicks during departure or an open dialogue are consumed without effect.
        if (scene == null || scene.actor != npc || scene.move == Move.LEAVE || scene.inTalk) return true;
        if (scene.move == Move.HIDE) come(scene);
        // The talkedOnce flag selects the resume node, so a second click continues the dialogue
        // from resumeNode.
        openDialogue(player, scene, scene.talkedOnce);
        return true;
    }

    // ===== Boucle de jeu (1×/tick serveur) =====

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();

        // Ceinture de sécurité : tout PNJ de scène non référencé est effacé (anti-fantôme).
        if (server.getTickCount() % 400 == 133) sweep(server);

        // Reprises différées (reconnexion).
        if (!PENDING.isEmpty()) {
            // Expired entries are collected first and resumed after the iteration, because resume
            // calls start, which writes into SCENES.
            List<UUID> ready = new ArrayList<>();
            var it = PENDING.entrySet().iterator();
            while (it.hasNext()) {
                var en = it.next();
                int left = en.getValue() - 1;
                if (left > 0) en.setValue(left);
                else { it.remove(); ready.add(en.getKey()); }
            }
            for (UUID id : ready) {
                ServerPlayer p = server.getPlayerList().getPlayer(id);
                // A player who logged out during the countdown is simply skipped; onLogout has
                // already dropped the entry in that case.
                if (p != null) resume(p);
            }
        }

        if (SCENES.isEmpty()) return;
        // Iterates over a copy because tick can remove or re-put entries through finish, dormant
        // or openDialogue.
        for (var en : new ArrayList<>(SCENES.entrySet())) {
            Scene scene = en.getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(en.getKey());
            // Player offline: entity discarded and scene dropped; the saved KEY stays, so it
            // resumes at the next login.
            if (player == null) { vanish(null, scene, false); SCENES.remove(en.getKey()); continue; }
            // Any exception ends only this scene, so one broken config cannot stop the other
            // players' scenes.
            try {
                tick(player, scene);
            } catch (Exception ex) {
                StoryServer.LOG.warn("[Story] scène {} : {}", scene.npcId, ex.toString());
                vanish(player, scene, false);
                SCENES.remove(en.getKey());
            }
        }
    }

    private static void tick(ServerPlayer player, Scene scene) {
        StoryServer story = StoryServer.get();
        // With no story server the scene freezes without ageing.
        if (story == null) return;
        scene.age++;
        scene.moveT++;

        // --- Phase 1 : attendre le moment opportun, puis apparaître. ---
        if (scene.actor == null) { trySpawn(player, scene, story); return; }

        FoxNpcEntity npc = scene.actor;
        // PNJ disparu, dans un autre monde, joueur mort ou trop loin : fin de scène ou dormance.
        if (npc.isRemoved() || npc.level() != player.level() || !player.isAlive()
                || player.distanceToSqr(npc) > 48.0 * 48.0) {
            // A scene already leaving or already done counts as completed; otherwise it goes
            // dormant and retries in RETRY ticks.
            if (scene.move == Move.LEAVE || done(player, scene)) finish(player, scene);
            else dormant(player, scene);
            return;
        }

        // Fin de dialogue détectée à la source (ouvert par interaction, sans que ce tick le sache).
        if (scene.inTalk && !story.dialogues().busy(player)) {
            scene.inTalk = false;
            talkEnded(player, scene);
            // talkEnded may have finished, replaced or made the scene dormant; continuing would
            // drive a stale scene.
            if (scene.actor == null || SCENES.get(scene.player) != scene) return; // la scène a changé
        }

        switch (scene.move) {
            case HIDE -> {
                look(scene, player);
                // Encore caché : il appelle le joueur (jamais pendant un dialogue !).
                if (!scene.talkedOnce && !story.dialogues().busy(player)) openDialogue(player, scene, false);
            }
            case COME -> {
                boolean dialogReady = comeTick(player, scene);
                // Opens once on arrival; later openings go through waitTick or a click.
                if (dialogReady && !scene.talkedOnce && !scene.inTalk && !story.dialogues().busy(player))
                    openDialogue(player, scene, false);
                // waitTick can make the scene dormant, which nulls actor, so the check is repeated
                // before calling it.
                if (scene.waiting && !scene.inTalk && scene.actor != null) waitTick(player, scene, story);
            }
            case LEAVE -> leaveTick(player, scene);
        }
    }

    // ===== Apparition =====

    private static void trySpawn(ServerPlayer player, Scene scene, StoryServer story) {
        // Pre-decrement: with delay 10 the first attempt happens on the 10th tick; afterwards 40
        // ticks between attempts, or 200 after a failed placement.
        if (--scene.delay > 0) return;
        scene.delay = 40;
        PlayerStory ps = story.player(player);
        // Spawning is postponed while the player's story data is not loaded or the player is dead,
        // spectating, sleeping or already in a dialogue.
        if (ps == null || !ps.loaded || !player.isAlive() || player.isSpectator()
                || player.isSleeping() || story.dialogues().busy(player)) return; // pas maintenant
        // Only a doneFlag can be satisfied before spawning; without one, done depends on
        // talkedOnce, which is false here.
        if (!J.str(scene.cfg, "doneFlag").isBlank() && done(player, scene)) { finish(player, scene); return; }
        if (!spawn(player, scene)) { scene.delay = 200; return; }
        scene.move = Move.HIDE;
        scene.moveT = 0;
        bubble(player, scene, J.str(scene.cfg, "bubble"));
        // Any talk value other than "start" (default "arrive") makes the NPC approach right away.
        if (!"start".equals(J.str(scene.cfg, "talk", "arrive"))) come(scene); // cache puis vient (mode par défaut)
    }

    /** Pose le PNJ de scène dans le monde (réservé au joueur de la scène). */
    private static boolean spawn(ServerPlayer player, Scene scene) {
        // Returns false, so trySpawn retries every 200 ticks for as long as the definition is
        // missing.
        NpcDefinition src = NpcRegistry.definition(scene.npcId);
        if (src == null) {
            StoryServer.LOG.warn("[Story] scène : PNJ {} introuvable (fiche du serveur survie ?)", scene.npcId);
            return false;
        }
        ServerLevel level = player.serverLevel();
        String dim = level.dimension().location().toString();

        // Placement order: first point of the named path when from is "path", then a spot behind a
        // tree within 14 blocks unless from is "behind", then a spot behind the player.
        String from = J.str(scene.cfg, "from", "tree");
        Vec3 at = null;
        scene.route = null;
        if ("path".equals(from)) {
            List<Vec3> pts = Chemins.points(level.getServer(), J.str(scene.cfg, "path"), dim);
            if (pts != null && !pts.isEmpty()) {
                at = pts.get(0);
                // A single-point path only gives the spawn position; a route is built only from
                // two or more points.
                if (pts.size() >= 2) { scene.route = Chemins.dense(pts, 0.5); scene.routeI = 0; }
            }
        }
        if (at == null && !"behind".equals(from)) at = behindTree(level, player, 14);
        if (at == null) at = behindPlayer(level, player);
        if (at == null) return false;

        // The NPC spawns already facing the player.
        float yaw = yawTo(at, player.position());
        // True only in "start" mode, where the name stays hidden while the NPC waits; come later
        // shows it through showName.
        boolean hidden = "start".equals(J.str(scene.cfg, "talk", "arrive"));

        // Définition propre à la scène : mode script, il ne regarde pas les joueurs de lui-même.
        NpcDefinition spec = new NpcDefinition();
        spec.id = src.id + "_scene";
        spec.dimension = dim;
        spec.name = src.name;
        spec.title = src.title;
        spec.nameVisible = src.nameVisible && !hidden;   // arrive → caché d'abord, nommé en venant
        spec.appearanceJson = src.appearanceJson;
        spec.scale = src.scale;
        spec.x = at.x; spec.y = at.y; spec.z = at.z; spec.yaw = yaw;
        spec.mode = "script";
        spec.lookAtPlayers = false;
        // Scene speed is at least 1.0 whatever the source definition says; speed() scales it
        // further.
        spec.speed = Math.max(src.speed, 1.0);
        spec.equipment.putAll(src.equipment);

        FoxNpcEntity npc = new FoxNpcEntity(FoxEntities.FOX_NPC.get(), level);
        // Together with TAG this marks the entity as belonging to this player's scene.
        npc.setViewer(player.getUUID());            // réservé au joueur de la scène
        npc.moveTo(at.x, at.y, at.z, yaw, 0.0f);
        npc.setYHeadRot(yaw);
        npc.setYBodyRot(yaw);
        npc.applyDefinition(spec);
        // Tagged before being added, so sweep can always recognise it even if the scene reference
        // is lost.
        npc.addTag(TAG);
        // A refused entity leaves actor null, and trySpawn retries in 200 ticks.
        if (!level.addFreshEntity(npc)) return false;

        scene.actor = npc;
        scene.def = spec;
        scene.last = npc.position();
        return true;
    }

    // ===== Dialogue =====

    private static void openDialogue(ServerPlayer player, Scene scene, boolean resume) {
        StoryServer story = StoryServer.get();
        if (story == null || scene.actor == null) return;
        String id = J.str(scene.cfg, "dialogue");
        // A missing dialogue is treated as talked-to so the scene cannot wait forever.
        if (id.isBlank() || story.catalog().dialogue(id) == null) {
            if (!id.isBlank()) StoryServer.LOG.warn("[Story] scène {} : dialogue {} introuvable", scene.npcId, id);
            // Sans dialogue exploitable : on ne peut pas forcer le joueur à attendre éternellement.
            scene.talkedOnce = true;
            // With a doneFlag the scene is dropped and its save cleared without running "after";
            // without one, startLeave ends in finish, where done is true through talkedOnce and
            // the "after" actions run.
            if (!J.str(scene.cfg, "doneFlag").isBlank()) { SCENES.remove(scene.player); vanish(player, scene, false); player.getPersistentData().remove(KEY); }
            else startLeave(player, scene);
            return;
        }
        // The resume node is passed only on reopenings; a first opening passes an empty node.
        if (story.dialogues().openScene(player, scene.npcId, scene.actor, id,
                resume ? J.str(scene.cfg, "resumeNode") : "")) {
            scene.inTalk = true;
            scene.talkedOnce = true;
            scene.waiting = false;
            // No wave while still hidden, because the NPC has not come to the player yet.
            if (scene.move != Move.HIDE) {               // un geste de salutation à l'adresse du joueur
                JsonObject wave = new JsonObject();
                wave.addProperty("e", scene.actor.getId());
                StoryNet.send(player, "npc.wave", wave.toString());
            }
        }
    }

    /** Le dialogue de la scène vient de se fermer : départ si la scène est finie, sinon attente. */
    private static void talkEnded(ServerPlayer player, Scene scene) {
        // With a doneFlag the dialogue must have set the flag; without one, having talked is
        // enough.
        if (done(player, scene)) { startLeave(player, scene); return; }
        // After a dialogue opened while hidden ("start" mode or a click) the NPC now comes over to
        // wait near the player.
        if (scene.move != Move.COME) come(scene);
        scene.waiting = true;
        scene.waitSince = scene.age;
        scene.hintT = 40;
        // The first mandatory reopening is possible 10 ticks later, the first hint after 40
        // waitTick calls.
        scene.reopenAt = scene.age + 10;
    }

    private static boolean mandatory(Scene scene) { return J.bool(scene.cfg, "mandatory", false); }

    /** Attente : réouverture (mandatory), invitation bulle + action bar, dormance (facultative). */
    private static void waitTick(ServerPlayer player, Scene scene, StoryServer story) {
        // Reopens only if the player has walked off: with the default radius 7, a player 8 blocks
        // away is called back, one 5 blocks away is not; the radius is never below 2.
        if (mandatory(scene) && scene.age >= scene.reopenAt && !story.dialogues().busy(player)) {
            double radius = Math.max(2.0, J.num(scene.cfg, "radius", 7.0));
            if (player.distanceToSqr(scene.actor) > radius * radius) {
                // Le joueur s'éloigne : on l'interpelle et on rouvre le dialogue.
                bubble(player, scene, J.str(scene.cfg, "waitBubble", "Hé ! Attends, j'ai un truc pour toi !"));
                openDialogue(player, scene, true);
                return;
            }
        }
        // After the first hint, bubble and action-bar hint repeat every 200 ticks.
        if (--scene.hintT <= 0) {
            scene.hintT = 200;
            bubble(player, scene, J.str(scene.cfg, "waitBubble", "Hé ! Attends, j'ai un truc pour toi !"));
            player.displayClientMessage(Component.literal("Clic droit sur " + scene.def.name + " pour lui parler")
                    .withStyle(st -> st.withColor(0xF5BF7A)), true);
        }
        // Optional scenes give up after 2400 ticks without a new dialogue; mandatory ones wait
        // indefinitely.
        if (!mandatory(scene) && scene.age - scene.waitSince > 2400) dormant(player, scene); // 2 min : dormance
    }

    /**
     * With no doneFlag, done means the dialogue has opened once; with one, the flag must be
     * present in the player's story flags.
     */
    private static boolean done(ServerPlayer player, Scene scene) {
        String flag = J.str(scene.cfg, "doneFlag");
        if (flag.isBlank()) return scene.talkedOnce;
        StoryServer story = StoryServer.get();
        // A null player or missing story data counts as not done.
        PlayerStory ps = story == null || player == null ? null : story.player(player);
        return ps != null && ps.flags.containsKey(flag);
    }

    // ===== Déplacements =====

    private static void come(Scene scene) {
        // Also clears stuck so a previous phase's count does not trigger an early teleport.
        scene.move = Move.COME;
        scene.moveT = 0;
        scene.stuck = 0;
        showName(scene, true);
    }

    /** Progression vers le joueur ; {@code true} quand le PNJ est à portée de parole. */
    private static boolean comeTick(ServerPlayer player, Scene scene) {
        FoxNpcEntity npc = scene.actor;
        // An arrival route is walked to its end first; only then does the NPC navigate straight to
        // the player.
        if (scene.route != null) {
            if (!followRoute(scene, 1.0)) return false;
            scene.route = null; // arrivé au bout du tracé : il rejoint le joueur (re-navigation)
        }
        // Talk range is 2.6 blocks measured horizontally only, so a height difference does not
        // prevent talking.
        final double talkSq = 2.6 * 2.6;
        if (flat2(npc.position(), player.position()) <= talkSq) {
            npc.getNavigation().stop();
            look(scene, player);
            scene.stuck = 0;
            return true;
        }
        // Re-paths on ticks 1, 11, 21… or when navigation finishes, toward a point 1.8 blocks from
        // the player on the NPC's side, so it stops in front rather than on the player.
        if (scene.moveT % 10 == 1 || npc.getNavigation().isDone()) {
            Vec3 dir = flat(npc.position().subtract(player.position()));
            npc.getNavigation().moveTo(player.getX() + dir.x * 1.8, player.getY(), player.getZ() + dir.z * 1.8,
                    speed(scene, 1.0));
        }
        // Every 20 ticks: moving under 0.3 blocks counts as stuck; after 4 such checks (about 80
        // ticks) the NPC is teleported into a free spot 2 blocks from the player.
        if (scene.moveT % 20 == 0) {
            if (scene.last != null && npc.position().distanceToSqr(scene.last) < 0.09) {
                if (++scene.stuck >= 4) {
                    Vec3 near = besideOf(player, npc);
                    if (near != null) npc.moveTo(near.x, near.y, near.z, npc.getYRot(), 0.0f);
                    scene.stuck = 0;
                }
            } else scene.stuck = 0;
            scene.last = npc.position();
        }
        return false;
    }

    /** Cheminement le long du tracé (téléportation ultime si bloqué). {@code true} = au bout. */
    private static boolean followRoute(Scene scene, double mult) {
        // Expects a non-empty route; the index only moves forward.
        FoxNpcEntity npc = scene.actor;
        List<Vec3> r = scene.route;
        int last = r.size() - 1;
        while (scene.routeI < last && flat2(npc.position(), r.get(scene.routeI)) < 1.1 * 1.1) scene.routeI++;
        Vec3 t = r.get(scene.routeI);
        // Done only when the last waypoint is within 0.7 blocks horizontally.
        if (scene.routeI >= last && flat2(npc.position(), t) < 0.7 * 0.7) return true;

        // Steers the move control directly to the waypoint instead of path navigation, so the
        // traced route is followed as laid out.
        npc.getMoveControl().setWantedPosition(t.x, t.y, t.z, speed(scene, mult));
        if (npc.level() instanceof ServerLevel slv) scene.doors.tick(slv, npc, t);
        // Jumps when blocked and the waypoint is more than 0.55 blocks higher, i.e. a full step
        // up.
        if (npc.horizontalCollision && npc.onGround() && t.y > npc.getY() + 0.55) npc.getJumpControl().jump();

        if (scene.moveT % 20 == 0) {
            if (scene.last != null && npc.position().distanceToSqr(scene.last) < 0.09) {
                // After 3 stuck checks (about 60 ticks) the NPC is placed on the current waypoint.
                if (++scene.stuck >= 3) { npc.moveTo(t.x, t.y, t.z, npc.getYRot(), 0.0f); scene.stuck = 0; }
            } else scene.stuck = 0;
            scene.last = npc.position();
        }
        return false;
    }

    // ===== Départ & nettoyage =====

    private static void startLeave(ServerPlayer player, Scene scene) {
        // Without an entity there is nothing to walk away, so the scene ends immediately.
        if (scene.actor == null) { finish(player, scene); return; }
        FoxNpcEntity npc = scene.actor;
        scene.move = Move.LEAVE;
        scene.moveT = 0;
        scene.unseen = 0;
        scene.stuck = 0;
        scene.waiting = false;
        // Distance walked since here decides, in leaveTick, when an unseen NPC may vanish.
        scene.leaveFrom = npc.position();
        scene.route = null;
        scene.target = null;
        ServerLevel level = (ServerLevel) npc.level();

        // Trajet de sortie tracé dans le monde : il le suit depuis le point le plus proche.
        String lp = J.str(scene.cfg, "leavePath");
        if (!lp.isBlank()) {
            List<Vec3> pts = Chemins.points(level.getServer(), lp, level.dimension().location().toString());
            if (pts != null && pts.size() >= 2) {
                // Starts from the traced point closest to the NPC; for points A,B,C,D with C
                // nearest, the route is C,D and the target D.
                int from = 0;
                for (int i = 1; i < pts.size(); i++)
                    if (pts.get(i).distanceToSqr(npc.position()) < pts.get(from).distanceToSqr(npc.position())) from = i;
                List<Vec3> rest = new ArrayList<>(pts.subList(from, pts.size()));
                // If the nearest point is the last one only one point remains, no route is built,
                // and leaveTarget is used instead.
                if (rest.size() >= 2) {
                    scene.route = Chemins.dense(rest, 0.5);
                    scene.routeI = 0;
                    scene.target = rest.get(rest.size() - 1);
                }
            }
        }
        // Stops any approach path still running from COME.
        npc.getNavigation().stop();
        if (scene.route == null) {
            scene.target = leaveTarget(level, player, scene);
            // With no reachable target, target stays null and the next leaveTick finishes the
            // scene at once.
            if (scene.target != null)
                npc.getNavigation().moveTo(scene.target.x, scene.target.y, scene.target.z, speed(scene, 1.2));
        }
    }

    /**
     * Each tick first checks the end conditions, then advances along the route or toward the
     * target.
     */
    private static void leaveTick(ServerPlayer player, Scene scene) {
        FoxNpcEntity npc = scene.actor;
        boolean seen = visible(player, npc);
        scene.unseen = seen ? 0 : scene.unseen + 1;
        double walked = Math.sqrt(flat2(npc.position(), scene.leaveFrom));
        // Vanishes once out of sight for 8 ticks after walking more than 3 blocks, or out of sight
        // for 40 ticks anywhere, or after 500 ticks in any case.
        if ((walked > 3.0 && scene.unseen >= 8) || scene.unseen >= 40 || scene.moveT > 500) {
            finish(player, scene);
            return;
        }
        if (scene.route != null) { if (followRoute(scene, 1.2)) finish(player, scene); return; }
        // Arrival within 1.3 blocks, or no target at all, ends the scene.
        if (scene.target == null || flat2(npc.position(), scene.target) < 1.3 * 1.3) { finish(player, scene); return; }
        if (scene.moveT % 20 == 0) {
            if (npc.getNavigation().isDone())
                npc.getNavigation().moveTo(scene.target.x, scene.target.y, scene.target.z, speed(scene, 1.2));
            // On the leave path a stuck NPC is not teleported: 4 stuck checks just end the scene.
            if (scene.last != null && npc.position().distanceToSqr(scene.last) < 0.09) {
                if (++scene.stuck >= 4) {
                    finish(player, scene);
                    return;
                }
            } else scene.stuck = 0;
            scene.last = npc.position();
        }
    }

    /** Une place debout atteignable pour repartir : près de l'ancre si elle existe, sinon loin du joueur. */
    private static Vec3 leaveTarget(ServerLevel level, ServerPlayer player, Scene scene) {
        // Candidates are tried in order and the first one standable and reachable by path wins, so
        // nearer-ranked distances and smaller angles are preferred.
        FoxNpcEntity npc = scene.actor;
        String anchor = J.str(scene.cfg, "anchor");
        double[] pos = anchor.isBlank() ? null : NpcRegistry.position(anchor);
        if (pos != null && level.dimension().location().toString().equals(NpcRegistry.dimensionOf(anchor))) {
            Vec3 house = new Vec3(pos[0], pos[1], pos[2]);
            // Direction from the player to the anchor, so candidates lie on the far side of the
            // anchor, away from the player.
            Vec3 dir = flat(house.subtract(player.position()));
            // Distances and angles are tried in this order: 9 blocks straight beyond the anchor
            // first, then wider angles, then 12, 7 and 15.
            for (double dist : new double[]{9, 12, 7, 15}) {
                for (int ang : new int[]{0, 35, -35, 70, -70}) {
                    Vec3 off = rotY(dir, ang);
                    BlockPos ok = standNear(level, BlockPos.containing(house.x + off.x * dist, house.y, house.z + off.z * dist), 4);
                    if (ok != null && reachable(npc, ok)) return Vec3.atBottomCenterOf(ok);
                }
            }
        }
        // Sans ancre utilisable : une place atteignable en s'éloignant du joueur.
        Vec3 dir = flat(npc.position().subtract(player.position()));
        for (double dist : new double[]{14, 10, 18, 7}) {
            for (int ang : new int[]{0, 30, -30, 60, -60, 90, -90}) {
                Vec3 off = rotY(dir, ang);
                BlockPos ok = standNear(level, BlockPos.containing(npc.getX() + off.x * dist, npc.getY(), npc.getZ() + off.z * dist), 4);
                if (ok != null && reachable(npc, ok)) return Vec3.atBottomCenterOf(ok);
            }
        }
        return null;
    }

    private static boolean reachable(FoxNpcEntity npc, BlockPos to) {
        // Accuracy 1 accepts a path ending within one block of the target; canReach rejects paths
        // that stop short.
        Path path = npc.getNavigation().createPath(to, 1);
        return path != null && path.canReach();
    }

    /** Fin de scène : le PNJ s'éclipse (fumée si le joueur le voyait), l'action de conclusion part. */
    private static void finish(ServerPlayer player, Scene scene) {
        // Smoke only if the player actually sees the NPC, so a hidden NPC disappears silently.
        boolean seen = scene.actor != null && player != null && !scene.actor.isRemoved()
                && scene.actor.level() == player.level() && visible(player, scene.actor);
        vanish(player, scene, seen);
        // Without a player there is no flag to check or action to run; the scene is simply
        // dropped.
        if (player == null) { SCENES.remove(scene.player); return; }

        boolean ok = done(player, scene);
        // With a doneFlag not yet set the scene is not over: it retries after RETRY ticks and the
        // save in KEY stays.
        if (!ok && !J.str(scene.cfg, "doneFlag").isBlank()) { dormant(player, scene); return; } // on reviendra bientôt

        SCENES.remove(scene.player);
        player.getPersistentData().remove(KEY);
        StoryServer story = StoryServer.get();
        // The "after" actions run only when the scene completed.
        if (ok && story != null) story.quests().runActions(player, J.arr(scene.cfg, "after"));
    }

    /** Disparaît en silence, attend 60 s, puis réessaie. */
    private static void dormant(ServerPlayer player, Scene scene) {
        // Resets every phase flag so the retry starts from a fresh spawn, as if just started,
        // delay included.
        vanish(player, scene, false);
        scene.move = Move.HIDE;
        scene.inTalk = false;
        scene.talkedOnce = false;
        scene.waiting = false;
        scene.route = null;
        scene.moveT = 0;
        scene.delay = RETRY;
        // Re-registers the scene, so it stays present even when the caller has just removed it.
        SCENES.put(scene.player, scene);
    }

    private static void vanish(ServerPlayer player, Scene scene, boolean poof) {
        FoxNpcEntity npc = scene.actor;
        // Cleared before any checks, so calling vanish twice is harmless.
        scene.actor = null;
        if (npc == null) return;
        if (npc.level() instanceof ServerLevel level) {
            scene.doors.closeAll(level);
            if (npc.isRemoved()) return;
            // The particles are sent to the scene's player only.
            if (poof && player != null)
                level.sendParticles(player, ParticleTypes.POOF, true, npc.getX(), npc.getY() + 1.0, npc.getZ(),
                        14, 0.3, 0.5, 0.3, 0.02);
        }
        // discard removes the entity without death drops or effects.
        npc.discard();
    }

    private static void showName(Scene scene, boolean on) {
        if (scene.actor == null || scene.def == null) return;
        // Un PNJ dont la fiche cache le nom le garde caché aussi pendant la scène.
        NpcDefinition src = NpcRegistry.definition(scene.npcId);
        // The name is shown only if the NPC's registry definition also shows it; a missing
        // definition does not block it.
        boolean want = on && (src == null || src.nameVisible);
        // Skips re-applying the definition when nothing changes, since come calls this on every
        // approach.
        if (scene.def.nameVisible == want) return;
        scene.def.nameVisible = want;
        scene.actor.applyDefinition(scene.def);
    }

    private static void look(Scene scene, ServerPlayer player) {
        if (scene.actor != null) scene.actor.getLookControl().setLookAt(player, 30.0f, 30.0f);
    }

    private static void bubble(ServerPlayer player, Scene scene, String text) {
        if (text == null || text.isBlank() || scene.actor == null) return;
        // "{player}" is replaced by the player's profile name.
        String msg = text.replace("{player}", player.getGameProfile().getName());
        JsonObject j = new JsonObject();
        j.addProperty("e", scene.actor.getId());
        j.addProperty("text", msg);
        // Display time grows with length and is clamped to 3–8 s: 20 characters give 1800 + 1200 =
        // 3000 ms, 200 characters give 13800, capped to 8000.
        j.addProperty("ms", Math.max(3000, Math.min(8000, 1800 + msg.length() * 60)));
        j.addProperty("style", "speech");
        // The bubble waves only once the NPC has left its hiding place.
        j.addProperty("wave", scene.move != Move.HIDE);
        StoryNet.send(player, "npc.bubble", j.toString());
    }

    private static double speed(Scene scene, double mult) {
        // For example a definition speed of 1.0, the leave multiplier 1.2 and config speed 1 give
        // 0.8 × 1.0 × 1.2 × 1 = 0.96; the config factor is clamped to 0.3–3.
        return 0.8 * (scene.def == null ? 1.0 : scene.def.speed) * mult
                * Math.max(0.3, Math.min(3.0, J.num(scene.cfg, "speed", 1.0)));
    }

    // ===== Géométrie =====

    /** La cachette derrière un arbre la plus proche du joueur, de préférence dans la direction de son regard. */
    private static Vec3 behindTree(ServerLevel level, ServerPlayer player, int radius) {
        // Scans a ring 3 to 14 blocks from the player and, per column, heights from 4 below to 3
        // above the player's block.
        BlockPos centre = player.blockPosition();
        Vec3 look = flat(player.getLookAngle());
        Vec3 best = null;
        double bestScore = Double.MAX_VALUE;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                int d2 = dx * dx + dz * dz;
                if (d2 > radius * radius || d2 < 3 * 3) continue;
                for (int dy = -4; dy <= 3; dy++) {
                    cursor.set(centre.getX() + dx, centre.getY() + dy, centre.getZ() + dz);
                    if (!level.hasChunkAt(cursor) || !isLog(level.getBlockState(cursor))) continue;
                    if (isLog(level.getBlockState(cursor.below()))) continue; // du bois dessous : pas un pied de tronc
                    BlockPos base = cursor.immutable();
                    // Only the lowest log of a column is considered; break moves on to the next
                    // column whether it is a tree or not.
                    if (!isTree(level, base)) break;
                    Vec3 spot = hideBehind(level, player, base);
                    if (spot != null) {
                        // Score is squared distance, multiplied by 2.5 outside the player's gaze
                        // (dot at most 0.2): a spot 8 blocks ahead scores 64, one 6 blocks behind
                        // 36 × 2.5 = 90, so the one ahead wins.
                        double score = spot.distanceToSqr(player.position())
                                * (flat(spot.subtract(player.position())).dot(look) > 0.2 ? 1.0 : 2.5);
                        if (score < bestScore) { bestScore = score; best = spot; }
                    }
                    break;
                }
            }
        }
        return best;
    }

    /** Un pied de tronc n'est un arbre que s'il se hisse et que son feuillage existe. */
    private static boolean isTree(ServerLevel level, BlockPos base) {
        BlockPos top = base;
        int h = 0;
        // Climbs at most 24 logs; h counts logs above the base, so a trunk needs at least two
        // logs.
        while (h < 24 && isLog(level.getBlockState(top.above()))) { top = top.above(); h++; }
        if (h < 1) return false; // un seul bloc de bois : trop bas pour cacher le PNJ
        // Leaves must be found in a 5×4×5 box from one block below to two above the trunk top.
        for (BlockPos q : BlockPos.betweenClosed(top.offset(-2, -1, -2), top.offset(2, 2, 2)))
            if (isLeaves(level.getBlockState(q))) return true;
        return false;
    }

    /** Une place debout derrière le tronc, cachée des yeux du joueur. */
    private static Vec3 hideBehind(ServerLevel level, ServerPlayer player, BlockPos base) {
        Vec3 trunk = Vec3.atBottomCenterOf(base);
        Vec3 dir = flat(trunk.subtract(player.position()));
        // Tries 1, 1.5 and 2 blocks past the trunk on the side opposite the player.
        for (double f : new double[]{1.0, 1.5, 2.0}) {
            BlockPos ok = standNear(level, BlockPos.containing(trunk.x + dir.x * f, base.getY(), trunk.z + dir.z * f), 1);
            if (ok == null || ok.equals(base)) continue; // pas de place, ou le pied du tronc lui-même
            Vec3 spot = Vec3.atBottomCenterOf(ok);
            if (hiddenFrom(player, spot)) return spot;
        }
        return null;
    }

    /** Secours : une place derrière le joueur, cachée si possible, sinon la première trouvée. */
    private static Vec3 behindPlayer(ServerLevel level, ServerPlayer player) {
        // Starts from the direction opposite the player's gaze.
        Vec3 c = flat(player.getLookAngle()).scale(-1.0);
        Vec3 first = null;
        // Prefers a spot hidden from view; otherwise returns the first standable one found, or
        // null if none.
        for (double dist : new double[]{6, 8, 5, 10, 4}) {
            for (int ang : new int[]{0, 30, -30, 60, -60}) {
                Vec3 off = rotY(c, ang);
                BlockPos ok = standNear(level, BlockPos.containing(player.getX() + off.x * dist, player.getY(), player.getZ() + off.z * dist), 3);
                if (ok == null) continue;
                Vec3 spot = Vec3.atBottomCenterOf(ok);
                if (hiddenFrom(player, spot)) return spot;
                if (first == null) first = spot;
            }
        }
        return first;
    }

    /** Une place à portée de parole d'une entité (secours si le chemin est bloqué). */
    private static Vec3 besideOf(ServerPlayer player, Entity entity) {
        // Places are 2 blocks from the player, first on the NPC's side, then rotated 45°, 90° and
        // finally to the opposite side.
        Vec3 c = flat(entity.position().subtract(player.position()));
        for (int ang : new int[]{0, 45, -45, 90, -90, 180}) {
            Vec3 off = rotY(c, ang);
            BlockPos ok = standNear(player.serverLevel(),
                    BlockPos.containing(player.getX() + off.x * 2.0, player.getY(), player.getZ() + off.z * 2.0), 2);
            if (ok != null) return Vec3.atBottomCenterOf(ok);
        }
        return null;
    }

    // ===== Blocs =====

    private static BlockPos standNear(ServerLevel level, BlockPos pos, int range) {
        // Height offsets alternate around the start: range 2 gives 0, −1, +1, −2, +2, so the
        // nearest height is preferred, lower before higher.
        for (int i = 0; i <= range * 2; i++) {
            int dy = i == 0 ? 0 : (i % 2 == 1 ? -((i + 1) / 2) : i / 2);
            BlockPos q = pos.above(dy);
            if (standable(level, q)) return q;
        }
        return null;
    }

    private static boolean standable(ServerLevel level, BlockPos q) {
        if (!level.hasChunkAt(q)) return false; // jamais poser un PNJ sur un chunk non chargé
        BlockState below = level.getBlockState(q.below());
        // Leaves are refused as floor so an NPC is never set on a canopy.
        if (below.getCollisionShape(level, q.below()).isEmpty() || isLeaves(below)) return false;
        // A two-block-high free space is needed for head and body, with no fluid in either block.
        return level.getBlockState(q).getCollisionShape(level, q).isEmpty()
                && level.getBlockState(q.above()).getCollisionShape(level, q.above()).isEmpty()
                && level.getFluidState(q).isEmpty() && level.getFluidState(q.above()).isEmpty();
    }

    private static boolean isLog(BlockState state) {
        if (state.isAir()) return false;
        // The name suffix test also covers blocks not in the log tag, such as wood and stem
        // variants.
        if (state.is(BlockTags.LOGS)) return true;
        String path = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        return path.endsWith("_log") || path.endsWith("_wood") || path.endsWith("_stem");
    }

    private static boolean isLeaves(BlockState state) {
        if (state.isAir()) return false;
        return state.is(BlockTags.LEAVES)
                || BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath().contains("leaves");
    }

    private static boolean hiddenFrom(ServerPlayer player, Vec3 spot) {
        Vec3 eye = player.getEyePosition();
        // Hidden only if both head height and lower body are blocked from the player's eyes.
        return blocked(player, eye, spot.add(0.0, 1.5, 0.0))
                && blocked(player, eye, spot.add(0.0, 0.5, 0.0));
    }

    private static boolean visible(ServerPlayer player, Entity entity) {
        Vec3 eye = player.getEyePosition();
        Vec3 to = entity.getEyePosition().subtract(eye);
        // Outside a cone in front of the player (dot below 0.35) the entity counts as unseen
        // without ray tests.
        if (to.lengthSqr() > 0.0001 && to.normalize().dot(player.getLookAngle()) < 0.35) return false;
        // Seen if either the eyes or a point 0.4 blocks above the feet has a clear line.
        return !blocked(player, eye, entity.getEyePosition()) || !blocked(player, eye, entity.position().add(0.0, 0.4, 0.0));
    }

    private static boolean blocked(Entity viewer, Vec3 from, Vec3 to) {
        BlockHitResult hit = viewer.level().clip(new ClipContext(from, to,
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, viewer));
        // A hit within 0.6 blocks of the target does not count, so the block right next to the
        // target point does not block.
        return hit.getType() == HitResult.Type.BLOCK && hit.getLocation().distanceToSqr(to) > 0.6 * 0.6;
    }

    private static Vec3 flat(Vec3 v) {
        Vec3 f = new Vec3(v.x, 0.0, v.z);
        double l = f.length();
        // A zero-length horizontal vector returns the +Z unit vector instead of dividing by zero.
        return l < 0.0001 ? new Vec3(0.0, 0.0, 1.0) : f.scale(1.0 / l);
    }

    private static double flat2(Vec3 a, Vec3 b) {
        double dx = a.x - b.x, dz = a.z - b.z;
        return dx * dx + dz * dz;
    }

    private static Vec3 rotY(Vec3 v, int deg) {
        return deg == 0 ? v : v.yRot((float) Math.toRadians(deg));
    }

    /** Yaw de Minecraft pour « from regarde vers to » (radians → degrés en facteur float). */
    private static float yawTo(Vec3 from, Vec3 to) {
        // atan2 gives the angle from +X; subtracting 90° turns it into yaw, where 0 faces +Z: a
        // target straight along +Z gives 90 − 90 = 0.
        return (float) (Mth.atan2(to.z - from.z, to.x - from.x) * 57.295776F) - 90.0f;
    }

    // ===== Anti-fantôme =====

    /** Efface les sentinelles jetables sans scène vivante qui les référence. */
    private static void sweep(MinecraftServer server) {
        // Only entities currently referenced by a scene are kept; everything else carrying TAG in
        // any loaded level is removed.
        Set<UUID> live = new HashSet<>();
        for (Scene scene : SCENES.values()) if (scene.actor != null) live.add(scene.actor.getUUID());
        List<Entity> stale = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels())
            for (Entity entry : level.getAllEntities())
                if (entry instanceof FoxNpcEntity found && !found.isRemoved()
                        && found.getTags().contains(TAG) && !live.contains(found.getUUID()))
                    stale.add(found);
        // Discarded after the scan so the entity lists are not modified while being iterated.
        for (Entity e : stale) e.discard();
    }

    // ===== Persistance =====

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Resumed 200 ticks after login, giving the player's story data time to load.
        if (event.getEntity() instanceof ServerPlayer player
                && player.getPersistentData().contains(KEY))
            PENDING.put(player.getUUID(), 200);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Any stored save is kept; only the live entity and the pending resume are dropped.
        Scene scene = SCENES.remove(event.getEntity().getUUID());
        if (scene != null) vanish(null, scene, false); // jamais d'orphelin
        PENDING.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Copies the saved scene onto the new player entity, so death or a return from the End
        // does not lose it.
        CompoundTag old = event.getOriginal().getPersistentData();
        if (old.contains(KEY))
            event.getEntity().getPersistentData().putString(KEY, old.getString(KEY));
    }

    private static void resume(ServerPlayer player) {
        String raw = player.getPersistentData().getString(KEY);
        // A scene already running for the player is left alone.
        if (raw.isBlank() || SCENES.containsKey(player.getUUID())) return;
        try {
            start(player, JsonParser.parseString(raw).getAsJsonObject());
        } catch (Exception ignored) {
            // Une scène corrompue ne doit pas retenir le joueur à la reconnexion.
            player.getPersistentData().remove(KEY);
        }
    }
}
