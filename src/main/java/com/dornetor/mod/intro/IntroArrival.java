/*
 * Runs a scripted arrival in the quartier2 dimension, with one Run per player kept in RUNS and
 * keyed by the player's UUID. start spawns a ship and a scripted Léon riding it, places the player
 * on the deck and hides the real Léon from that player. Each server tick moves every Run through
 * its phases: sailing along a berth route (departures queue by order number while pontoons are
 * taken), unloading Léon at the pier, then walking him home on a traced route or a pathfinder
 * path. finishWalk discards the script entities, shows the real Léon again and starts the quest,
 * retrying while that fails. The stage string in the player's persistent data lets a player who
 * reconnects resume, and cleanup, the logout handler, reset and a periodic sweep remove leftover
 * entities.
 */
package com.dornetor.mod.intro;

import com.dornetor.mod.entity.npc.FoxNpcEntity;
import com.dornetor.mod.entity.npc.NpcDefinition;
import com.dornetor.mod.entity.npc.NpcRegistry;
import com.dornetor.mod.housing.Logements;
import com.dornetor.mod.paths.Chemins;
import com.dornetor.mod.paths.Doors;
import com.dornetor.mod.server.Later;
import com.dornetor.mod.server.survie.SurviePocket;
import com.dornetor.mod.ship.ShipDockBlock;
import com.dornetor.mod.ship.ShipEntity;
import com.dornetor.mod.ship.ShipPlans;
import com.dornetor.mod.story.StoryNet;
import com.dornetor.mod.story.server.StoryServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * L'arrivée au quartier : le bateau amène le joueur au port avec Léon, puis Léon le guide à pied
 * jusqu'à chez lui et la quête « Arrivée au quartier » démarre.
 */
@EventBusSubscriber(modid = "foxdeathmod")
public final class IntroArrival {

    /** Le quartier2, où se passe cet acte. */
    public static final ResourceKey<Level> Q2 = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.parse("foxdeathmod:quartier2"));

    /**
     * Compound in the player's persistent data whose "etape" string holds the arrival stage; an
     * empty stage means no arrival is recorded.
     */
    private static final String KEY = "dornetor_arrivee";
    /**
     * Public key that reset removes along with the other arrival keys.
     */
    public static final String BOAT_KEY = "dornetor_bateau_offert";
    public static final int POST_PRICE = 200;
    /** Poste d'amarrage payé par le joueur (position en long). */
    private static final String POST_KEY = "dornetor_arrivee_poste";

    /** Plan du bateau de l'arrivée. */
    private static final String PLAN = "peche_1";

    /** Tag posé sur le bateau de l'arrivée : repérable au sweep. */
    private static final String SHIP_TAG = "dornetor_arrivee_bateau";

    /**
     * Y level where the ship is placed and where chunks are loaded; the pier height is derived
     * from it.
     */
    private static final int SEA = 62;

    /**
     * L'itinéraire suivi par le bateau (x,z monde) jusqu'au ponton de Léon, via
     * {@link ShipEntity#followPath}.
     */
    private static final double[][] ROUTE = {
            { 0.5, 700 }, { 0.5, 600 }, { 0.5, 500 }, { 0.5, 400 }, { 0.5, 350 },
            { 0, 325 },   { -25, 300 },
            { -60, 282 }, { -100, 276 }, { -120, 280 }, { -123, 288 }, { -123, 295.5 },
    };

    /**
     * Routes indexed by berth number, and Run.berth holds the chosen index. Index 0 reuses ROUTE.
     * Index 1 shares ROUTE's first eight points, then turns off toward a second pontoon at x
     * -134.5.
     */
    private static final double[][][] BERTHS = {
            ROUTE,
            { { 0.5, 700 }, { 0.5, 600 }, { 0.5, 500 }, { 0.5, 400 }, { 0.5, 350 },
              { 0, 325 }, { -25, 300 }, { -60, 282 }, { -100, 274 }, { -118, 271 },
              { -134.5, 274 }, { -134.5, 282 }, { -134.5, 288.5 } },
    };

    /** Ponton de Léon : là où il débarque, et où l'on remet le joueur à la reprise. */
    private static final double PIER_X = -128.5, PIER_Y = SEA + 2, PIER_Z = 296.5;

    /**
     * Mutable state of one player's arrival. t counts ticks since the current phase began and is
     * reset to 0 on each phase change. phase is 0 while sailing, 1 while docking and 2 or more
     * while walking.
     */
    private static final class Run {
        UUID ship, leon, owner;
        ShipEntity shipE;
        FoxNpcEntity leonE;
        BlockPos deck;                 // case du pont où le joueur est maintenu, relative au pivot du plan
        String leonId;
        /**
         * still counts movement checks in which Léon barely moved. bubble counts "follow me"
         * checks so that only every 16th one shows a bubble.
         */
        int t, phase, still, bubble;
        boolean said1, said2, shipGone, departed, waitSaid;
        int depT, berth = -1;
        /**
         * Global sequence number taken from ORDER in start; a smaller value means the run departs
         * first.
         */
        long order;

        /**
         * True when walk came from the traced route, which makes walkTick hand over to walkTraced
         * every tick.
         */
        boolean traced;
        final Doors doors = new Doors();
        final List<Vec3> walk = new ArrayList<>();
        int walkI;
        Vec3 last;
    }

    /**
     * At most one Run per player, because start removes and cleans up any previous Run before
     * adding a new one.
     */
    private static final Map<UUID, Run> RUNS = new HashMap<>();
    /** Joueurs reconnectés en cours d'arrivée : ticks restants avant la reprise. */
    private static final Map<UUID, Integer> PENDING = new HashMap<>();
    /** Points d'attente au large quand d'autres bateaux passent avant ou que les pontons sont pris. */
    private static final double[][] WAIT_SPOTS = {
            { 45.5, 775 }, { 90.5, 775 }, { 135.5, 775 }, { 180.5, 775 },
    };
    /**
     * Increased in start only, so runs are ordered by when they began.
     */
    private static long ORDER;

    /**
     * Returns the lowest berth index not held by another departed run whose ship still exists and
     * has not vanished, or -1 when all are held. start passes null, which excludes no run.
     * Example: departed runs on berths 0 and 1, both ships present, gives -1; once one ship
     * vanishes and sets shipGone, its index is returned.
     */
    private static int freeBerth(Run self) {
        for (int b = 0; b < BERTHS.length; b++) {
            boolean taken = false;
            for (Run o : RUNS.values()) {
                if (o != self && o.departed && o.berth == b
                        && o.shipE != null && !o.shipE.isRemoved() && !o.shipGone) { taken = true; break; }
            }
            if (!taken) return b;
        }
        return -1;
    }

    /**
     * Departures are first-in-first-out: even with a berth free, a run waits while any other
     * undeparted run has a smaller order. Example: waiting runs with order 3 and 4 and one free
     * berth let only run 3 leave; run 4 then finds the berth held.
     */
    private static boolean canDepart(Run self) {
        if (freeBerth(self) < 0) return false;
        for (Run o : RUNS.values()) {
            if (o != self && !o.departed && o.order < self.order) return false;
        }
        return true;
    }

    /**
     * True if any other run has not left yet; walkTick uses it to clear a ship that lingers after
     * docking.
     */
    private static boolean othersWaiting(Run self) {
        for (Run o : RUNS.values()) if (o != self && !o.departed) return true;
        return false;
    }

    /** Joueurs pour qui le vrai Léon est caché pendant l'arrivée, avec l'id de son PNJ. */
    private static final Map<UUID, String> HID = new HashMap<>();
    /** Route tracée que Léon suit à pied depuis le ponton. */
    public static final String ROUTE_NAME = "arrivee_leon";

    /**
     * Keeps at most one hidden id per player: if a different id was hidden before, it is unhidden
     * before the new one is hidden.
     */
    private static void hideLeon(UUID who, String leonId) {
        if (who == null || leonId == null) return;
        String was = HID.put(who, leonId);
        if (was != null && !was.equals(leonId)) NpcRegistry.hideFor(was, who, false);
        NpcRegistry.hideFor(leonId, who, true);
    }

    /**
     * Removing the entry makes a second call for the same player do nothing.
     */
    private static void showLeon(UUID who) {
        String id = who == null ? null : HID.remove(who);
        if (id != null) NpcRegistry.hideFor(id, who, false);
    }

    private IntroArrival() {}

    /**
     * Reads the stage, which is an empty string when the compound or the "etape" key is missing.
     */
    static String stage(ServerPlayer p) { return p.getPersistentData().getCompound(KEY).getString("etape"); }

    /**
     * Puts the compound back because getCompound can return a new tag that is not yet stored when
     * the key is missing.
     */
    private static void setStage(ServerPlayer p, String s) {
        CompoundTag t = p.getPersistentData().getCompound(KEY);
        t.putString("etape", s);
        p.getPersistentData().put(KEY, t);
    }

    private static NpcDefinition leonDef() { return NpcRegistry.findByName("leon"); }

    /**
     * Maps the stored stage to the quest panel lines. "quete", an empty stage and any unknown
     * stage fall to default, which clears the panel.
     */
    private static void showQuest(ServerPlayer p) {
        String L = IntroSequence.npcName("leon", "Léon");
        switch (stage(p)) {
            case "bateau" -> IntroSequence.quest(p, false, "Arrivée au quartier", new String[] { "Cap sur le quartier, avec " + L });
            case "suivre" -> IntroSequence.quest(p, false, "Arrivée au quartier", new String[] {
                    "✔ Arrivés au port", "Suis " + L + " jusqu'à chez lui" });
            case "parler" -> IntroSequence.quest(p, false, "Arrivée au quartier", new String[] {
                    "✔ Chez " + L, "Parle à " + L + " (clic droit)" });
            case "capitaine" -> IntroSequence.quest(p, false, "Arrivée au quartier", new String[] {
                    "✔ Le bateau de pêche est à toi", "Va voir le capitaine au port",
                    "Paie ton poste d'amarrage (200 pièces)" });
            case "poste" -> IntroSequence.quest(p, false, "Arrivée au quartier", new String[] {
                    "✔ Poste d'amarrage payé", "Va voir ton bateau à ton poste (sur la carte)" });
            case "gary" -> IntroSequence.quest(p, false, "Arrivée au quartier", new String[] {
                    "✔ Ton bateau est à son poste", "Va voir Gary, l'agent immobilier (sur la carte)" });
            case "nolwenn" -> IntroSequence.quest(p, false, "Arrivée au quartier", new String[] {
                    "✔ Gary te garde un logement",
                    "Va voir le roi " + IntroSequence.npcName("nolwenn", "Nolwenn") + " au château (sur la carte)" });
            default -> IntroSequence.quest(p, null);
        }
    }

    /** Une réplique de Léon, avec un seul choix de réponse. */
    private static void talk(ServerPlayer p, Entity npc, String text, String choice) {
        // Uses the fixed title "Charpentier" and the display name that IntroSequence.npcName
        // resolves for "leon".
        talkAs(p, npc, IntroSequence.npcName("leon", "Léon"), "Charpentier", text, choice);
    }

    /** Même réplique, pour un PNJ et un titre quelconques. */
    private static void talkAs(ServerPlayer p, Entity npc, String L, String title, String text, String choice) {
        // Builds a "dialogue.show" payload on the "intro" route with a single unlocked choice at
        // index 0.
        JsonObject o = new JsonObject();
        o.addProperty("route", "intro");
        JsonObject n = new JsonObject();
        // L'id d'entité n'a de sens que dans la dimension du joueur.
        if (npc != null && npc.level() == p.level()) n.addProperty("entity", npc.getId());
        n.addProperty("name", L);
        o.add("npc", n);
        o.addProperty("speaker", L);
        o.addProperty("speakerTitle", title);
        o.addProperty("text", text);
        JsonArray arr = new JsonArray();
        JsonObject v = new JsonObject();
        v.addProperty("i", 0); v.addProperty("text", choice);
        v.addProperty("style", "normal"); v.addProperty("locked", false);
        arr.add(v); o.add("choices", arr);
        StoryNet.send(p, "dialogue.show", o.toString());
    }

    /** Une bulle au-dessus du PNJ. */
    private static void bubble(ServerPlayer p, Entity npc, String text) {
        // The bubble payload refers to the NPC by entity id and lasts 3200 ms.
        JsonObject b = new JsonObject();
        b.addProperty("e", npc.getId());
        b.addProperty("text", text);
        b.addProperty("ms", 3200);
        b.addProperty("style", "speech");
        b.addProperty("wave", true);
        StoryNet.send(p, "npc.bubble", b.toString());
    }

    // ===================================================================================

    /** Démarre l'arrivée en ouvrant sur un écran noir. */
    public static boolean start(ServerPlayer p) { return start(p, false); }

    /**
     * {@code fromIntro} : on vient du chapitre précédent, l'écran est déjà noir ; on ne relance
     * pas le fondu.
     */
    public static boolean start(ServerPlayer p, boolean fromIntro) {
        // Returns false when the dimension, the ship or its plan is missing. If the ship or plan
        // check fails, the earlier Run has already been cleaned up, so nothing is left running for
        // the player.
        MinecraftServer server = p.getServer();
        ServerLevel lv = server.getLevel(Q2);
        if (lv == null) return false;
        cleanup(p, RUNS.remove(p.getUUID())); // pas de doublon si start() est appelé deux fois
        ShipEntity ship = ShipEntity.fromPlan(lv, PLAN, p.getUUID());
        ShipPlans.Plan plan = ShipPlans.get(PLAN);
        if (ship == null || plan == null) return false;

        // Si d'autres bateaux attendent ou qu'aucun ponton n'est libre, on démarre à un point d'attente.
        double sx = ROUTE[0][0], sz = ROUTE[0][1];
        // Counts runs that have not departed yet. Each newcomer takes the next waiting spot,
        // capped at the last one. Example: two runs already waiting gives WAIT_SPOTS[2] at (135.5,
        // 775), and the fifth and later runs share index 3.
        int waiting = 0; for (Run o : RUNS.values()) if (!o.departed) waiting++;
        boolean busy = freeBerth(null) < 0;
        if (busy || waiting > 0) {
            double[] w = WAIT_SPOTS[Math.min(waiting, WAIT_SPOTS.length - 1)];
            sx = w[0]; sz = w[1];
        }
        // Loads the target chunk before the ship is moved and added there.
        lv.getChunk(BlockPos.containing(sx, SEA, sz));
        ship.moveTo(sx, SEA, sz, 180.0F, 0.0F);
        ship.addTag(SHIP_TAG); ship.addTag("dornetor_scripte");
        lv.addFreshEntity(ship);
        ship.hoistAll(1.0f);

        // Le joueur démarre debout sur le pont, au-dessus de la colonne (3, 4) du plan.
        BlockPos d = deckSpot(plan, 3, 4).subtract(plan.pivot());
        Vec3 deck = ship.toWorld(d.getX(), d.getY() + 0.05, d.getZ());
        p.teleportTo(lv, deck.x, deck.y, deck.z, 180.0F, 5.0F);
        p.setDeltaMovement(Vec3.ZERO);
        p.fallDistance = 0;

        // Léon spawns 2 blocks above the ship's origin and is then forced to ride it.
        FoxNpcEntity leon = IntroSequence.spawnNpc(lv, "leon", "Léon",
                ship.getX(), ship.getY() + 2.0, ship.getZ(), 180.0f, null);
        IntroSequence.aboard(leon, true, false);
        leon.startRiding(ship, true);

        Run r = new Run();
        r.ship = ship.getUUID();
        r.leon = leon.getUUID();
        r.shipE = ship;
        r.leonE = leon;
        r.deck = d;
        r.order = ++ORDER;
        r.owner = p.getUUID();
        NpcDefinition def = leonDef();
        r.leonId = def == null ? null : def.id;
        // The real Léon stays hidden from this player until showLeon runs in finishWalk, cleanup
        // or sweep.
        hideLeon(p.getUUID(), r.leonId);
        RUNS.put(p.getUUID(), r);

        setStage(p, "bateau");
        showQuest(p);
        // The black overlay turned on here is lifted in tick when t reaches 50.
        if (!fromIntro) IntroSequence.overlay(p, "black", true, 0);
        return true;
    }

    /** La case juste au-dessus du bloc le plus haut de la colonne (lx, lz) du plan. */
    private static BlockPos deckSpot(ShipPlans.Plan plan, int lx, int lz) {
        // Scans every plan block in column (lx, lz) for the highest y. top starts at 0, so an
        // empty column gives y 1. Example: blocks at (3,0,4) and (3,2,4) give (3,3,4).
        int top = 0;
        for (BlockPos b : plan.blocks().keySet())
            if (b.getX() == lx && b.getZ() == lz) top = Math.max(top, b.getY());
        return new BlockPos(lx, top + 1, lz);
    }

    /**
     * Retire les PNJ et bateaux de l'intro qui n'appartiennent à aucune arrivée en cours, et rend
     * Léon visible aux joueurs qui n'en ont plus.
     */
    private static void sweep(MinecraftServer server) {
        // Iterates a copy because showLeon removes entries from HID.
        for (UUID who : new ArrayList<>(HID.keySet()))
            if (!RUNS.containsKey(who)) showLeon(who);

        ServerLevel lv = server.getLevel(Q2);
        if (lv == null) return;
        // The UUIDs of every active run's Léon and ship. Any other intro-tagged NPC or
        // arrival-tagged ship in the dimension is removed.
        Set<UUID> live = new HashSet<>();
        for (Run r : RUNS.values()) { live.add(r.leon); live.add(r.ship); }
        List<Entity> all = new ArrayList<>();
        lv.getAllEntities().forEach(all::add);
        for (Entity en : all) {
            if (live.contains(en.getUUID()) || en.isRemoved()) continue;
            if (en instanceof FoxNpcEntity n && n.getTags().contains("dornetor_intro_pnj")) n.discard();
            else if (en instanceof ShipEntity s && s.getTags().contains(SHIP_TAG)) s.damage().vanish();
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post e) {
        MinecraftServer server = e.getServer();
        // Balayage régulier des entités orphelines.
        if (server.getTickCount() % 200 == 77) sweep(server);
        // Iterates a copy because tick can reach finishWalk, which removes the entry from RUNS.
        for (var en : new ArrayList<>(RUNS.entrySet())) {
            ServerPlayer p = server.getPlayerList().getPlayer(en.getKey());
            // The player is offline, so cleanup gets a null player and falls back to the current
            // server.
            if (p == null) { cleanup(null, RUNS.remove(en.getKey())); continue; }
            // Catches an exception per run so the other runs still tick. The failing run stays in
            // RUNS and is tried again on the next tick.
            try { tick(p, en.getValue()); }
            catch (Exception ex) { System.out.println("[DorneTorMod/IntroArrival] " + ex); }
        }
        // Counts down the delays set by onLogin: a value of 40 calls resume on the 40th tick after
        // login, and only if the player is still online.
        Iterator<Map.Entry<UUID, Integer>> it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            int left = en.getValue() - 1;
            if (left > 0) { en.setValue(left); continue; }
            it.remove();
            ServerPlayer p = server.getPlayerList().getPlayer(en.getKey());
            if (p != null) resume(p);
        }
    }

    private static void tick(ServerPlayer p, Run r) {
        ServerLevel lv = p.getServer().getLevel(Q2);
        if (lv == null) return;
        r.t++;

        // Lifts the black screen at tick 50 of the sailing phase, and again on the first tick of
        // each later phase.
        if (r.t == 50 || (r.phase > 0 && r.t == 1)) IntroSequence.overlay(p, "black", false, 0);

        ShipEntity ship = r.shipE != null && !r.shipE.isRemoved() ? r.shipE : null;
        FoxNpcEntity leon = r.leonE != null && !r.leonE.isRemoved() ? r.leonE : null;
        // The scripted Léon is gone. The run waits up to 100 ticks of the current phase, then ends
        // without him and puts the player on the pier. finishWalk removes the run, so this happens
        // once.
        if (leon == null) {
            if (r.t > 100) {
                finishWalk(p, r, null);
                p.teleportTo(lv, PIER_X, PIER_Y, PIER_Z, 200.0F, 0.0F);
                StoryNet.send(p, "music.depart", "{\"on\":false}");
            }
            return;
        }

        switch (r.phase) {
            case 0 -> { // -------- le bateau prend la route et Léon parle en chemin
                if (ship != null) {
                    // Remounts Léon if he has left the ship, then keeps his definition position
                    // equal to where he is and stops his navigation so he stays aboard.
                    if (!leon.isPassenger()) leon.startRiding(ship, true);
                    home(leon, leon.position());
                    leon.getNavigation().stop();
                    // Au départ on maintient le joueur sur le pont ; ensuite on ne l'y remet
                    // que s'il tombe du bateau.
                    if (r.t <= 60 && r.deck != null) {
                        Vec3 w = ship.toWorld(r.deck.getX(), r.deck.getY() + 0.05, r.deck.getZ());
                        // 0.36 is 0.6 squared, so the player is snapped back only after drifting
                        // more than 0.6 blocks from the deck spot.
                        if (p.distanceToSqr(w) > 0.36) p.teleportTo(lv, w.x, w.y, w.z, p.getYRot(), p.getXRot());
                        p.setDeltaMovement(Vec3.ZERO);
                        p.fallDistance = 0;
                    } else if (r.deck != null && fellOff(p, ship)) {
                        Vec3 w = ship.toWorld(r.deck.getX(), r.deck.getY() + 0.05, r.deck.getZ());
                        p.stopRiding();
                        p.teleportTo(lv, w.x, w.y, w.z, p.getYRot(), p.getXRot());
                        p.setDeltaMovement(Vec3.ZERO);
                        p.fallDistance = 0;
                    }
                }
                // Departure is attempted from tick 70 on. If the queue blocks it, Léon says the
                // waiting line once, from tick 80.
                if (!r.departed && r.t >= 70 && ship != null) {
                    if (canDepart(r)) {
                        r.berth = freeBerth(r);
                        List<Vec3> pts = new ArrayList<>();
                        // Waypoints carry y 0; only x and z come from the route.
                        for (double[] w : BERTHS[r.berth]) pts.add(new Vec3(w[0], 0, w[1]));
                        ship.followPath(pts, 0.34F);
                        r.departed = true; r.depT = r.t;
                    } else if (!r.waitSaid && r.t >= 80) {
                        r.waitSaid = true;
                        talk(p, leon, "Il y a du monde qui accoste au port, moussaillon. "
                                + "On attend notre tour ici, ça ne sera pas long : le ponton est tout petit.",
                                "On attend");
                    }
                }
                // Without a ship there is nothing to queue, so the run counts as departed, and
                // phase 0 ends after 80 ticks.
                if (ship == null && !r.departed) r.departed = true;

                if (r.departed && r.t == r.depT + 30)
                    talk(p, leon, "Regarde devant : la grotte du quartier ! On passe dessous, "
                            + "le port est de l'autre côté. Tiens-toi bien, ça résonne là-dedans.",
                            "Je me tiens !");
                // The routes run from z 700 downward, so z below 345 means the ship is past the
                // first stretch of the approach; said2 keeps the line to one showing.
                if (!r.said2 && ship != null && ship.getZ() < 345) {
                    r.said2 = true;
                    talk(p, leon, "Et voilà le port ! Mon petit ponton est là-bas, au fond. On accoste.",
                            "C'est magnifique…");
                }
                // The ship's scriptDone flag ends phase 0 and restarts the tick count for the
                // docking phase.
                if (ship != null && ship.scriptDone) { r.phase = 1; r.t = 0; }
                if (ship == null && r.t > 80) { r.phase = 1; r.t = 0; }
            }

            case 1 -> { // -------- le bateau est à quai : Léon descend et part à pied
                // Son point de retour suit sa position.
                home(leon, leon.position());
                // Léon is unloaded at tick 12 and the walk is planned at tick 30, leaving 18 ticks
                // between the pier line and the first step.
                if (r.t == 12) {
                    StoryNet.send(p, "dialogue.close", "{}");
                    StoryNet.send(p, "music.depart", "{\"on\":false}");
                    lv.playSound(null, BlockPos.containing(PIER_X, PIER_Y, PIER_Z),
                            SoundEvents.WOOD_PLACE, SoundSource.NEUTRAL, 0.8f, 0.9f);
                    leon.stopRiding();
                    leon.moveTo(PIER_X, PIER_Y, PIER_Z, 200.0F, 0.0F);
                    // À terre, Léon évite l'eau et ses bords.
                    leon.setPathfindingMalus(PathType.WATER, -1.0F);
                    leon.setPathfindingMalus(PathType.WATER_BORDER, 16.0F);
                    IntroSequence.aboard(leon, false, false);
                    home(leon, leon.position());
                    talk(p, leon, "On y est, moussaillon ! Descends sur le ponton et suis-moi : "
                            + "je t'emmène chez moi.", "Je te suis");
                }
                if (r.t == 30) {
                    planWalk(lv, leon, r);
                    setStage(p, "suivre");
                    showQuest(p);
                    r.phase = 2; r.t = 0; r.last = leon.position();
                }
            }

            // Phases 2 and up are the walk.
            default -> walkTick(p, lv, leon, ship, r);
        }
    }

    /** Le joueur est tombé du bateau : dans l'eau, sous le pont ou trop loin. */
    static boolean fellOff(ServerPlayer p, ShipEntity ship) {
        // Spectators never count as fallen. Example: a ship radius of 5 gives r = 9, so being more
        // than 9 blocks from the ship counts as a fall.
        if (p.isSpectator()) return false;
        double r = ship.radius() + 4.0F;
        return p.isInWater() || p.getY() < ship.getY() - 0.6 || p.distanceToSqr(ship) > r * r;
    }

    /**
     * Writes the position into the NPC's definition. The walk also uses this to set the point Léon
     * heads for.
     */
    private static void home(FoxNpcEntity n, Vec3 v) {
        NpcDefinition d = n.getDefinition();
        if (d == null) return;
        d.x = v.x; d.y = v.y; d.z = v.z;
    }

    // ---- le chemin jusqu'à la maison, par les portes -------------------------------------

    private static void planWalk(ServerLevel lv, FoxNpcEntity leon, Run r) {
        // Clears any earlier plan, so calling this again replaces the walk rather than extending
        // it.
        r.walk.clear(); r.walkI = 0; r.traced = false;

        // 1) La route tracée, depuis son point le plus proche de Léon, puis jusqu'à sa maison.
        List<Vec3> traced = Chemins.points(lv.getServer(), ROUTE_NAME, Q2.location().toString());
        // The traced route is used only when it has at least two points; otherwise the pathfinder
        // fallback below runs.
        if (traced != null && traced.size() >= 2) {
            int from = 0;
            // Finds the route point closest to Léon and drops the points before it, so he does not
            // walk back to the route's start. Example: if the closest of ten points is index 3,
            // points 3 to 9 are kept.
            for (int i = 1; i < traced.size(); i++)
                if (traced.get(i).distanceToSqr(leon.position())
                        < traced.get(from).distanceToSqr(leon.position())) from = i;
            List<Vec3> route = new ArrayList<>(traced.subList(from, traced.size()));
            NpcDefinition d = leonDef();
            // The house is added as the final point only if the real Léon's definition lives in
            // this dimension.
            if (d != null && Q2.location().toString().equals(d.dimension))
                route.add(new Vec3(d.x, d.y, d.z));
            // The route is passed through Chemins.dense with a 0.5 spacing before being stored.
            r.walk.addAll(Chemins.dense(route, 0.5));
            r.traced = true;

            NpcDefinition own = leon.getDefinition();
            if (own != null) {
                own.x = leon.getX(); own.y = leon.getY(); own.z = leon.getZ();
                own.mode = "script"; // prend la route tracée au lieu de patrouiller sur place
            }
            leon.getNavigation().stop();
            return;
        }

        // Fallback without a traced route: no walk is planned when the real Léon's house is not in
        // this dimension, and walkTick then ends the walk at once.
        NpcDefinition d = leonDef();
        if (d == null || !Q2.location().toString().equals(d.dimension)) return;
        Vec3 house = new Vec3(d.x, d.y, d.z);
        Path path = leon.getNavigation().createPath(BlockPos.containing(house), 1);
        Vec3 from = leon.position();
        // Keeps every sixth node starting at 6. Example: 20 nodes keep nodes 6, 12 and 18. The
        // last node becomes the starting point for the straight-line steps, and it is added to the
        // walk only when the path cannot reach the house.
        if (path != null && path.getNodeCount() > 1) {
            // On garde un nœud sur six du chemin calculé par le pathfinder.
            for (int i = 6; i < path.getNodeCount(); i += 6) {
                BlockPos b = path.getNode(i).asBlockPos();
                r.walk.add(new Vec3(b.getX() + 0.5, b.getY(), b.getZ() + 0.5));
            }
            BlockPos end = path.getNode(path.getNodeCount() - 1).asBlockPos();
            from = new Vec3(end.getX() + 0.5, end.getY(), end.getZ() + 0.5);
            if (!path.canReach()) r.walk.add(from);
        }

        // 2) Si le chemin s'arrête loin de la maison, on ajoute des étapes en ligne droite, au sol.
        double dist = Math.hypot(house.x - from.x, house.z - from.z);
        // Adds floor(dist / 10) evenly spaced steps, each placed at ground height from the
        // heightmap. Example: a gap of 35 blocks gives 3 steps at 1/4, 2/4 and 3/4 of the way.
        if (dist > 12) {
            int steps = (int) (dist / 10.0);
            for (int k = 1; k <= steps; k++) {
                double t = (double) k / (steps + 1);
                int x = (int) Math.floor(from.x + (house.x - from.x) * t);
                int z = (int) Math.floor(from.z + (house.z - from.z) * t);
                lv.getChunk(new BlockPos(x, SEA, z)); // charge le chunk pour lire la hauteur du sol
                r.walk.add(new Vec3(x + 0.5, lv.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z + 0.5));
            }
        }
        r.walk.add(house);
    }

    /**
     * The ship is removed when the player is more than 40 blocks away, or after 1200 ticks of
     * walking while other runs wait. Setting shipGone frees its berth for freeBerth.
     */
    private static void walkTick(ServerPlayer p, ServerLevel lv, FoxNpcEntity leon, ShipEntity ship, Run r) {
        // Le bateau disparaît si le joueur s'en éloigne, ou s'il reste longtemps alors que d'autres attendent.
        if (!r.shipGone && ship != null
                && (p.distanceToSqr(ship) > 40 * 40 || (r.t > 1200 && othersWaiting(r)))) {
            ship.damage().vanish(); r.shipGone = true;
        }

        // The traced route is followed every tick; the pathfinder walk is checked only every 5
        // ticks.
        if (r.traced) { walkTraced(p, leon, r); return; }
        if (r.t % 5 != 0) return;
        if (r.walk.isEmpty()) { finishWalk(p, r, leon); return; }

        // walkI is clamped so the final point stays the target once every point has been reached.
        Vec3 target = r.walk.get(Math.min(r.walkI, r.walk.size() - 1));
        boolean last = r.walkI >= r.walk.size() - 1;

        // Trop loin du joueur : Léon attend sur place et l'appelle.
        double far = p.distanceToSqr(leon);
        // Léon waits whenever the player is more than 15 blocks away, except at the last point. A
        // bubble shows on every 16th check, which is once every 80 ticks at one check per 5 ticks.
        if (far > 15 * 15 && !last) {
            home(leon, leon.position());
            leon.getNavigation().stop();
            if (++r.bubble % 16 == 1) bubble(p, leon, "Par ici, suis-moi !");
            r.last = leon.position(); r.still = 0;
            return;
        }

        // Léon is steered by moving his definition position onto the current target.
        home(leon, target);
        double dx = leon.getX() - target.x, dz = leon.getZ() - target.z;
        // An intermediate point counts as reached within 2.2 blocks horizontally, the house within
        // 1.4.
        if (dx * dx + dz * dz < (last ? 1.4 * 1.4 : 2.2 * 2.2)) {
            if (last) { finishWalk(p, r, leon); return; }
            r.walkI++; r.still = 0;
            return;
        }

        // Léon est bloqué (porte, angle, escalier…) : s'il ne bouge plus depuis un moment,
        // on le place directement sur son objectif.
        if (r.last != null && leon.position().distanceToSqr(r.last) < 0.25) {
            // Each check that finds Léon within 0.5 blocks of his last position counts as stuck.
            // After 12 such checks (60 ticks) he is teleported onto the target.
            if (++r.still >= 12) {
                leon.moveTo(target.x, target.y, target.z, leon.getYRot(), 0);
                r.still = 0;
            }
        } else r.still = 0;
        r.last = leon.position();
    }

    /** Marche le long de la route tracée, en ouvrant les portes au passage. */
    private static void walkTraced(ServerPlayer p, FoxNpcEntity leon, Run r) {
        // An empty route ends the walk at once.
        if (r.walk.isEmpty()) { finishWalk(p, r, leon); return; }
        int lastI = r.walk.size() - 1;

        // Léon attend le joueur s'il est trop loin, sauf en toute fin de route.
        if (p.distanceToSqr(leon) > 15 * 15 && r.walkI < lastI - 4) {
            // Léon waits for the player unless he is within the last five points. The bubble shows
            // on every 16th five-tick check.
            if (r.t % 5 == 0 && ++r.bubble % 16 == 1) bubble(p, leon, "Par ici, suis-moi !");
            r.last = leon.position(); r.still = 0;
            return;
        }

        while (r.walkI < lastI && flat2(leon.position(), r.walk.get(r.walkI)) < 1.1 * 1.1) r.walkI++;
        // Points within 1.1 blocks horizontally have already been skipped, so the target is the
        // first point not yet reached.
        Vec3 t = r.walk.get(r.walkI);
        // The walk ends within 0.7 blocks of the final point.
        if (r.walkI >= lastI && flat2(leon.position(), t) < 0.7 * 0.7) { finishWalk(p, r, leon); return; }

        NpcDefinition d = leon.getDefinition();
        // With no definition the base speed is 1.4, giving 0.8 × 1.4 = 1.12.
        double speed = 0.80 * (d == null ? 1.4 : d.speed);
        leon.getMoveControl().setWantedPosition(t.x, t.y, t.z, speed);
        // r.doors is given Léon and his current target on every step.
        if (leon.level() instanceof ServerLevel slv) r.doors.tick(slv, leon, t);
        // Léon jumps only when he is blocked on the ground and the target is more than 0.55 blocks
        // above his feet.
        if (leon.horizontalCollision && leon.onGround() && t.y > leon.getY() + 0.55) leon.getJumpControl().jump();
        // Checks for a stuck Léon every 20 ticks: moving less than 0.3 blocks (0.09 squared) on
        // three checks in a row, about 60 ticks, teleports him to the target.
        if (r.t % 20 == 0) {
            if (r.last != null && leon.position().distanceToSqr(r.last) < 0.09) {
                if (++r.still >= 3) { leon.moveTo(t.x, t.y, t.z, leon.getYRot(), 0); r.still = 0; }
            } else r.still = 0;
            r.last = leon.position();
        }
    }


    /**
     * Squared horizontal distance, compared against squared thresholds such as 1.1 × 1.1.
     */
    private static double flat2(Vec3 a, Vec3 b) {
        double dx = a.x - b.x, dz = a.z - b.z;
        return dx * dx + dz * dz;
    }

    /** Fin de la marche : Léon disparaît, le vrai Léon réapparaît et la quête démarre. */
    private static void finishWalk(ServerPlayer p, Run r, FoxNpcEntity leon) {
        if (p.level() instanceof ServerLevel slv) r.doors.closeAll(slv); // referme les portes ouvertes en chemin
        // Both the entity passed in (which may be null) and the stored reference are discarded.
        if (leon != null) leon.discard();
        if (r.leonE != null) r.leonE.discard();
        showLeon(p.getUUID());
        // Removing the run stops its ticking; onServerTick iterates a copy, so removing it here is
        // allowed.
        RUNS.remove(p.getUUID());
        startQuest(p, 0);
    }

    /**
     * Démarre la quête ; en cas d'échec, l'étape passe à « parler » et l'on réessaie toutes les
     * 100 ticks (24 fois au plus) tant qu'elle n'a pas changé.
     */
    private static void startQuest(ServerPlayer p, int tries) {
        // The player check keeps a delayed retry from acting on a player who has left.
        if (p.isRemoved()) return;
        if (StoryServer.startQuest(p, "arrivee_quartier")) {
            setStage(p, "quete");
            IntroSequence.quest(p, null);
            p.level().playSound(null, p.blockPosition(), SoundEvents.PLAYER_LEVELUP,
                    SoundSource.PLAYERS, 0.5f, 1.3f);
        } else {
            setStage(p, "parler");
            showQuest(p);
            // The stage is read when the retry runs, so success or a reset in the meantime ends
            // the retry chain.
            if (tries < 24) Later.run(100, () -> { if (stage(p).equals("parler")) startQuest(p, tries + 1); });
        }
    }

    // ---- le PNJ cliqué ---------------------------------------------------------------

    /** Clic sur un Léon d'arrivée (le sien ou celui d'un autre joueur) : {@code true} si c'est le cas. */
    public static boolean interact(ServerPlayer p, FoxNpcEntity npc) {
        // Returns true for any scripted Léon, whether it belongs to this player's run or someone
        // else's. The player's own Léon gives a bubble only during the "suivre" stage.
        Run r = RUNS.get(p.getUUID());
        if (r != null && npc.getUUID().equals(r.leon)) {
            if (stage(p).equals("suivre")) bubble(p, npc, "Suis-moi, c'est par là !");
            return true;
        }
        for (Run o : RUNS.values()) {
            if (o != r && npc.getUUID().equals(o.leon)) {
                bubble(p, npc, "Je raccompagne un nouveau venu chez moi, on se voit là-bas !");
                return true;
            }
        }
        return false;
    }

    // ---- le poste d'amarrage ---------------------------------------------------------

    /** Le poste d'amarrage du joueur, ou {@code null} tant qu'il ne le paie pas. */
    public static BlockPos postOf(ServerPlayer p) {
        // The berth is stored as a BlockPos packed into a long.
        return p.getPersistentData().contains(POST_KEY) ? BlockPos.of(p.getPersistentData().getLong(POST_KEY)) : null;
    }

    /**
     * Fait payer le poste d'amarrage et l'assigne au joueur.
     *
     * @param a la formule de paiement : {@code plan}, {@code price}
     * @return vrai si le poste est assigné (et le prix prélevé), faux sinon.
     */
    public static boolean assignDock(ServerPlayer p, JsonObject a) {
        // A player whose berth is already stored gets true without being charged again.
        if (postOf(p) != null) return true;   // déjà payé
        String plan = a.has("plan") && !a.get("plan").getAsString().isBlank()
                ? a.get("plan").getAsString() : PLAN;
        // A missing price makes the berth free, and a negative price is raised to 0.
        long price = a.has("price") ? Math.max(0, a.get("price").getAsLong()) : 0;
        UUID id = p.getUUID();
        long purse = SurviePocket.get(id);
        if (purse < price) {
            p.displayClientMessage(Component.literal(
                    "Il te faut " + price + " pièces (tu en as " + purse + ")")
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }
        // On prélève d'abord, et l'on rembourse si aucun poste n'est libre.
        if (price > 0 && !SurviePocket.take(id, price)) return false;
        BlockPos post = ShipDockBlock.assignStarter(p, plan, p.position());
        if (post == null) {
            // Refunds the price taken above when assignStarter finds no free berth.
            if (price > 0) SurviePocket.add(id, price);
            p.displayClientMessage(Component.literal(
                    "Tous les postes du port sont pris pour l'instant : reviens un peu plus tard")
                    .withStyle(ChatFormatting.GOLD), true);
            return false;
        }
        if (price > 0) {
            SurviePocket.sound(p);
            IntroSequence.title(p, "-" + price + " pièces", 0xF5BF7A,
                    "Poste d'amarrage payé");
        }
        p.getPersistentData().putLong(POST_KEY, post.asLong());
        return true;
    }

    private static void clearQuestMark(ServerPlayer p) {
        StoryNet.send(p, "map.quest", "{}");
    }

    /**
     * Accepts a null player for runs whose player has gone offline. It discards both the stored
     * entity references and whatever entities the stored UUIDs resolve to in the dimension.
     */
    private static void cleanup(ServerPlayer p, Run r) {
        if (r == null) return;
        MinecraftServer server = p != null ? p.getServer() : ServerLifecycleHooks.getCurrentServer();
        ServerLevel lv = server == null ? null : server.getLevel(Q2);
        if (r.leonE != null) r.leonE.discard();
        if (r.shipE != null && !r.shipE.isRemoved()) {
            if (p != null) p.stopRiding();
            r.shipE.damage().vanish();
        }
        if (lv != null) {
            if (lv.getEntity(r.leon) instanceof FoxNpcEntity n) n.discard();
            if (lv.getEntity(r.ship)
                    instanceof ShipEntity s && !s.isRemoved()) s.damage().vanish();
        }
        // Rend le vrai Léon visible au joueur.
        showLeon(r.owner != null ? r.owner : (p != null ? p.getUUID() : null));
        if (p != null) IntroSequence.overlay(p, "black", false, 0);
    }

    /** Déconnexion : on retire le bateau et le Léon de l'arrivée. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // The run is removed, so the next onServerTick does not find it; onLogin later sends the
        // player back through resume.
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        cleanup(p, RUNS.remove(p.getUUID()));
    }

    // ---- reprise après reconnexion ---------------------------------------------------

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        // Only players with a recorded stage are scheduled; the delay is counted down in
        // onServerTick.
        if (stage(p).isEmpty()) return;
        PENDING.put(p.getUUID(), 40); // reprise dans 40 ticks
    }

    /**
     * A run does not survive a disconnect, so a player who left during "bateau" or "suivre" is put
     * back on the pier and moved to "parler". Stages from "parler" through "nolwenn" then retry
     * the quest start, and any other stage only refreshes the panel.
     */
    private static void resume(ServerPlayer p) {
        String s = stage(p);
        if (s.equals("bateau") || s.equals("suivre")) {
            // Il s'était déconnecté pendant l'arrivée : on le remet au ponton.
            ServerLevel lv = p.getServer().getLevel(Q2);
            if (lv != null) p.teleportTo(lv, PIER_X, PIER_Y, PIER_Z, 200.0F, 0.0F);
            setStage(p, "parler");
        }
        if (Set.of("parler", "capitaine", "poste", "gary", "nolwenn").contains(stage(p))) startQuest(p, 0);
        else showQuest(p);
    }

    // ---------------------------------------------------------------------------------

    /** Remet l'arrivée à zéro pour ce joueur. */
    public static void reset(ServerPlayer p) {
        // Cleans up any live run before clearing the stored keys, the reserved housing and the
        // related quests and flag, so the arrival can be played again from the start.
        cleanup(p, RUNS.remove(p.getUUID()));
        StoryNet.send(p, "music.depart", "{\"on\":false}");
        p.getPersistentData().remove(KEY);
        p.getPersistentData().remove(BOAT_KEY);
        p.getPersistentData().remove(POST_KEY);
        p.getPersistentData().remove("dornetor_logement_offert");
        Logements.release(p); // libère le logement réservé
        StoryServer.resetQuest(p, "arrivee_quartier");
        StoryServer.resetQuest(p, "cadeau_yokibird");
        StoryServer.clearFlag(p, "yokibird_offert");
        clearQuestMark(p);
        IntroSequence.quest(p, null);
    }
}
