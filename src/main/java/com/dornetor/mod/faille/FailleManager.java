/*
 * Runs themed dungeon instances in a separate dimension. Each instance is saved in a SavedData
 * attached to the overworld, gets an increasing id, and sits on its own cell of a 4096-block grid.
 * enter checks the player's gear score and the party size. It then either joins the OPEN instance
 * tied to the portal block, or starts a staged build whose callback teleports every player queued
 * in BUILDING. The static maps hold transient state that is never written to disk. Death, respawn,
 * damage and tick handlers drive shared lives, failure, clearing when the boss dies, boss bars and
 * reinforcements, and they mostly act only while the state is OPEN.
 */
package com.dornetor.mod.faille;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.dungeon.DungeonAssembler;
import com.dornetor.mod.dungeon.DungeonMap;
import com.dornetor.mod.dungeon.DungeonTheme;
import com.dornetor.mod.entity.EntEntity;
import com.dornetor.mod.entity.ForgeMasterEntity;
import com.dornetor.mod.entity.RootQueenEntity;
import com.dornetor.mod.entity.ThornVineEntity;
import com.dornetor.mod.entity.ThornlingEntity;
import com.dornetor.mod.gear.GearScore;
import com.dornetor.mod.network.BossBarPacket;
import com.dornetor.mod.server.survie.SurvieSocial;
import com.dornetor.mod.story.StoryNet;
import com.dornetor.mod.util.StagedWork;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Failles : instances de donjons thémés, jusqu'à 3 joueurs.
 *  Chaque instance = un slot de 4096×4096 dans la dimension des failles (donjon génératif via DungeonAssembler). */
public final class FailleManager {

    /**
     * Key of the dimension that holds every instance; dimension(server) resolves it and returns
     * null when that level is absent.
     */
    public static final ResourceKey<Level> DIM =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("foxdeathmod", "failles"));

    /**
     * Spacing between instance anchors on both X and Z, so each slot owns a 4096-block square.
     */
    private static final int GRID = 4096;
    /**
     * Every anchor uses this height, whatever the slot.
     */
    private static final int ANCHOR_Y = 100;

    /**
     * Static utility holder: never instantiated.
     */
    private FailleManager() {}

    /** Donjons failles validés (thème → titre). */
    public static final Map<String, String> THEMES = new LinkedHashMap<>();
    static {
        // Insertion order is kept by the LinkedHashMap. These titles are the fallback used in
        // refusal messages and by sendTransition when FailleTheme does not recognise an id.
        THEMES.put("ruines", "Ruines engouffrées");
        THEMES.put("gel", "Forteresse gelée");
        THEMES.put("gobelins", "Terrier des gobelins");
        THEMES.put("fonderie", "Fonderie naine");
        THEMES.put("marais", "Marais putride");
    }

    /**
     * Keyed by instance id and not persisted; clear removes the entry for a finished instance.
     */
    private static final Map<Integer, ServerBossEvent> BARS = new HashMap<>();

    /** Un joueur seul, ou un groupe : jusqu'à 3 joueurs. */
    public static final int MAX_PLAYERS = 3;

    /** Paliers GS des failles : {min, max} par niveau.
     *  Un joueur hors palier ne peut ni entrer ni passer le portail. */
    public static final int[] GS_MIN = {0, 160, 310, 460, 610};
    /**
     * Paired index by index with GS_MIN, and neighbouring ranges overlap. For example, GS 200 fits
     * tier 1 (0–230) and also tier 2 (160–380).
     */
    public static final int[] GS_MAX = {230, 380, 530, 680, 830};

    /** Tier (1-5) correspondant au GS du joueur. */
    public static int tierForGs(int gs) {
        // Returns the lowest tier whose maximum is at least gs. GS 300 fails tier 1 (300 > 230)
        // and passes tier 2 (300 ≤ 380), so the result is 2.
        for (int t = 1; t <= 5; t++) if (gs <= GS_MAX[t - 1]) return t;
        // A GS above 830 still yields 5. The tier 5 range in enter then refuses that player unless
        // they are in creative mode.
        return 5;
    }
    /** Vies partagées selon la taille de l'équipe (1 joueur solo = 3 vies). Indexé par taille d'équipe (1..3). */
    public static final int[] LIVES = {3, 4, 5};
    /** Portails en cours de construction : identifiant du portail → joueurs en attente de leur
     *  téléportation dans l'instance. */
    private static final Map<Long, List<UUID>> BUILDING = new HashMap<>();
    /** Depuis quand chaque construction est en cours : au-delà de 2 min, la construction est
     *  considérée morte et le portail rouvert. */
    private static final Map<Long, Long> BUILDING_SINCE = new HashMap<>();
    /** Joueurs morts en faille avec des vies restantes : au respawn, retour dans l'instance. */
    private static final Map<UUID, Integer> RESPAWN_IN = new HashMap<>();

    /**
     * Mutable state of one dungeon run. enter, the event handlers and the tick loop change its
     * fields directly, and Data persists it through save and load.
     */
    public static final class Instance {
        /**
         * id is unique and taken from Data.nextId; slot picks the grid cell; rooms is filled from
         * the build result.
         */
        public int id;
        public int slot;
        public int rooms;
        public String theme = "ruines";
        /** OPEN → CLEARED | FAILED (plus de vie). */
        public String state = "OPEN";
        /** Palier de risque (1-5), fixé à l'ouverture de l'instance. */
        public int tier = 1;
        /** Étoiles du portail (1-3). */
        public int stars = 1;
        /** Vies partagées de l'équipe : une mort en retire une ; à zéro, la tentative est perdue. */
        public int lives = 3;
        /** Joueurs entrés dans l'instance. */
        public final Set<UUID> entrants = new HashSet<>();
        /** Origine de la construction dans la dimension des failles. */
        public BlockPos anchor;
        /** Entrée du donjon : point d'arrivée dans la dimension. */
        public BlockPos arrival;
        /** Clés à trouver dans l'instance (positions monde) — tableau NBT int 3. */
        public final List<BlockPos> keys = new ArrayList<>();
        /** Bloc-portail d'origine (monde surface) — clé de l'instance. */
        public long portal = Long.MIN_VALUE;
        /**
         * Resolved each tick with dim.getEntity. When it is null, the boss bar and reinforcement
         * logic is skipped for this instance.
         */
        public UUID boss;
        /** Les herses de la sortie (verrouillées jusqu'à la mort du boss). */
        public final List<BlockPos> gates = new ArrayList<>();
        /** Les portes verrouillées entre salles (jusqu'à la bonne clé). */
        public final List<BlockPos> keyDoors = new ArrayList<>();
        /** Retour : joueur → position avant l'entrée. */
        public final Map<UUID, GlobalPos> back = new HashMap<>();
        /** Bounding box de la faille (pour limiter boss bars, mobs, son). */
        public BoundingBox bounds;
        /**
         * Overworld game time at creation, mixed into the build seed.
         */
        public long created;
        /** Map d'exploration du donjon. */
        public final List<DungeonMap.Room> rooms_map = new ArrayList<>();
        /** Points utiles de la faille (carte d'exploration). */
        public final List<DungeonMap.Poi> pois = new ArrayList<>();
        /** Temps de jeu jusqu'auquel les chunks autour de l'arrivée restent forcés (0 = relâchés). */
        public long forcedUntil;
        /** Les mobs invoqués pendant le combat boss — pour limiter leur nombre. */
        final List<UUID> adds = new ArrayList<>();

        /**
         * The position lists go through NbtUtils.writeBlockPos, which load reads back as int-array
         * tags of three ints. adds and forcedUntil are not written, so after a reload they start
         * empty and at zero.
         */
        CompoundTag save() {
            CompoundTag c = new CompoundTag();
            c.putInt("Id", id); c.putInt("Slot", slot); c.putInt("Rooms", rooms);
            c.putString("Theme", theme); c.putString("State", state);
            c.putInt("Tier", tier); c.putInt("Stars", stars); c.putInt("Lives", lives);
            ListTag en = new ListTag();
            for (UUID u : entrants) en.add(NbtUtils.createUUID(u));
            c.put("Entrants", en);
            if (anchor != null) c.put("Anchor", NbtUtils.writeBlockPos(anchor));
            if (arrival != null) c.put("Arrival", NbtUtils.writeBlockPos(arrival));
            ListTag ks = new ListTag(); for (BlockPos p : keys) ks.add(NbtUtils.writeBlockPos(p)); c.put("Keys", ks);
            c.putLong("Portal", portal);
            if (boss != null) c.putUUID("Boss", boss);
            // Gates and KeyDoors go under separate keys, and each is rebuilt into its own list in
            // load.
            ListTag g = new ListTag(); for (BlockPos p : gates) g.add(NbtUtils.writeBlockPos(p)); ListTag kd = new ListTag(); for (BlockPos p : keyDoors) kd.add(NbtUtils.writeBlockPos(p)); c.put("KeyDoors", kd); c.put("Gates", g);
            ListTag b = new ListTag();
            for (var e : back.entrySet()) {
                CompoundTag t = new CompoundTag();
                t.putUUID("Player", e.getKey());
                t.putString("Dim", e.getValue().dimension().location().toString());
                t.put("Pos", NbtUtils.writeBlockPos(e.getValue().pos()));
                b.add(t);
            }
            c.put("Back", b);
            // Bounds is stored as six ints, minimum corner then maximum corner. load rebuilds the
            // box only when the array has exactly six entries.
            if (bounds != null) c.putIntArray("Bounds", new int[]{bounds.minX(), bounds.minY(), bounds.minZ(), bounds.maxX(), bounds.maxY(), bounds.maxZ()});
            c.putLong("Created", created);
            c.put("MapRooms", DungeonMap.saveRooms(rooms_map));
            c.put("Pois", DungeonMap.savePois(pois));
            return c;
        }

        /**
         * getInt returns 0 for absent keys. Tier and stars are therefore clamped to at least 1,
         * which keeps the tier - 1 array index valid. Lives falls back to 3 only when the key is
         * absent, because 0 is a real saved value after a failure.
         */
        static Instance load(CompoundTag c) {
            Instance i = new Instance();
            i.id = c.getInt("Id"); i.slot = c.getInt("Slot"); i.rooms = c.getInt("Rooms");
            i.theme = c.getString("Theme"); i.state = c.getString("State");
            i.anchor = NbtUtils.readBlockPos(c, "Anchor").orElse(null);
            i.arrival = NbtUtils.readBlockPos(c, "Arrival").orElse(null);
            // List type 11 is the int-array tag. Any entry that is not three ints long is skipped
            // rather than read as a position.
            for (Tag t : c.getList("Keys", 11)) { int[] a = ((IntArrayTag) t).getAsIntArray(); if (a.length == 3) i.keys.add(new BlockPos(a[0], a[1], a[2])); }
            i.portal = c.getLong("Portal");
            i.tier = Math.max(1, c.getInt("Tier"));
            i.stars = Math.max(1, c.getInt("Stars"));
            i.lives = c.contains("Lives") ? c.getInt("Lives") : 3;
            // UUIDs from NbtUtils.createUUID are int arrays too, which is why this list is also
            // read with type 11.
            for (Tag t : c.getList("Entrants", 11)) i.entrants.add(NbtUtils.loadUUID(t));
            if (c.hasUUID("Boss")) i.boss = c.getUUID("Boss");
            for (Tag t : c.getList("Gates", 11)) { int[] a = ((IntArrayTag) t).getAsIntArray(); if (a.length == 3) i.gates.add(new BlockPos(a[0], a[1], a[2])); }
            for (Tag t : c.getList("KeyDoors", 11)) { int[] a = ((IntArrayTag) t).getAsIntArray(); if (a.length == 3) i.keyDoors.add(new BlockPos(a[0], a[1], a[2])); }
            // Type 10 is the compound tag. Each entry holds one player's dimension id and
            // position.
            for (Tag t : c.getList("Back", 10)) {
                CompoundTag b = (CompoundTag) t;
                ResourceKey<Level> k = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(b.getString("Dim")));
                // An entry without a readable Pos is dropped, so that player simply has no return
                // point.
                NbtUtils.readBlockPos(b, "Pos").ifPresent(p -> i.back.put(b.getUUID("Player"), GlobalPos.of(k, p)));
            }
            int[] bb = c.getIntArray("Bounds");
            // A box with the wrong length leaves bounds null. instanceAt and playersIn then never
            // match this instance.
            if (bb.length == 6) i.bounds = new BoundingBox(bb[0], bb[1], bb[2], bb[3], bb[4], bb[5]);
            i.created = c.getLong("Created");
            i.rooms_map.addAll(DungeonMap.loadRooms(c.getList("MapRooms", 10)));
            i.pois.addAll(DungeonMap.loadPois(c.getList("Pois", 10)));
            return i;
        }
    }

    /**
     * All persisted instances plus the id and slot counters. The LinkedHashMap keeps insertion
     * order, so loops such as enter's portal lookup meet older instances first.
     */
    private static final class Data extends SavedData {
        final Map<Integer, Instance> instances = new LinkedHashMap<>();
        /**
         * Both counters only increase in the code shown, so ids and grid slots are never reused.
         */
        int nextId = 1;
        int nextSlot = 0;

        static Data load(CompoundTag tag, HolderLookup.Provider reg) {
            Data d = new Data();
            // A missing NextId reads as 0; the max makes the first id 1.
            d.nextId = Math.max(1, tag.getInt("NextId"));
            d.nextSlot = tag.getInt("NextSlot");
            for (Tag t : tag.getList("Instances", 10)) {
                Instance i = Instance.load((CompoundTag) t);
                d.instances.put(i.id, i);
            }
            return d;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider reg) {
            tag.putInt("NextId", nextId);
            tag.putInt("NextSlot", nextSlot);
            ListTag l = new ListTag();
            for (Instance i : instances.values()) l.add(i.save());
            tag.put("Instances", l);
            return tag;
        }
    }

    /**
     * Stored in the overworld's data storage under "dornetor_failles"; computeIfAbsent creates an
     * empty Data the first time. Code that changes an instance calls setDirty so the storage knows
     * to write it out.
     */
    private static Data data(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(Data::new, Data::load, null), "dornetor_failles");
    }

    /**
     * Returns a copy, so callers can iterate while the live map changes.
     */
    public static List<Instance> all(MinecraftServer server) {
        return new ArrayList<>(data(server).instances.values());
    }

    /**
     * Returns null for an unknown id.
     */
    public static Instance get(MinecraftServer server, int id) {
        return data(server).instances.get(id);
    }

    /**
     * Returns null when the dimension is not present; every caller checks for that.
     */
    public static ServerLevel dimension(MinecraftServer server) {
        return server.getLevel(DIM);
    }

    // ------------------------------------------------------------------
    // Entrée / sortie

    /** Ouvre (ou rejoint) l'instance de ce portail et y téléporte le joueur.
     *  La construction est amortie ; la téléportation d'entrée a lieu à la fin. */
    public static void enter(ServerPlayer sp, String theme, BlockPos portal) {
        // Tier 0 means the tier is derived from the player's GS; the default is one star.
        enter(sp, theme, portal, 0, 1);
    }

    /** @param portalTier palier du portail (1-5) ; 0 = déduit du GS.
     *  @param stars étoiles du portail (1-3). */
    public static void enter(ServerPlayer sp, String theme, BlockPos portal, int portalTier, int stars) {
        // Flow: find an open instance for this portal, check the GS tier, check capacity, then
        // join it or start or join a build.
        MinecraftServer server = sp.server;
        Data d = data(server);
        Instance inst = null;
        // Only OPEN instances match. A portal whose last run was CLEARED or FAILED therefore
        // builds a fresh instance.
        for (Instance i : d.instances.values())
            if (i.portal == portal.asLong() && i.state.equals("OPEN")) { inst = i; break; }
        // Palier avant la place : un joueur hors GS ne prend pas de slot à une équipe.
        int gs = GearScore.equipped(sp);
        // Tier precedence is the existing instance's tier, then the portal's tier, then the GS.
        // Example: portalTier 0 and GS 300 give tier 2, so the GS must be within 160–380.
        int tier = inst != null ? inst.tier : portalTier > 0 ? portalTier : tierForGs(gs);
        // Creative players skip the GS check.
        if (!sp.isCreative() && (gs < GS_MIN[tier - 1] || gs > GS_MAX[tier - 1])) {
            sp.displayClientMessage(Component.literal("Cette brèche T" + tier + " demande un GS entre "
                    + GS_MIN[tier - 1] + " et " + GS_MAX[tier - 1] + " (le tien : " + gs + ")."), true);
            sp.playNotifySound(SoundEvents.PORTAL_TRIGGER, SoundSource.BLOCKS, 0.4f, 0.5f);
            return;
        }
        // Nouvel entrant sur une faille ouverte mais pleine (3 joueurs) → refus immédiat.
        if (inst != null && !inst.entrants.contains(sp.getUUID()) && inst.entrants.size() >= MAX_PLAYERS && !sp.isCreative()) {
            // Players already in entrants get past the capacity test even when the instance is
            // full, so a member returning after leaving is not refused.
            sp.displayClientMessage(Component.literal("Cette brèche est déjà pleine (" + MAX_PLAYERS + " joueurs au plus)."), true);
            sp.playNotifySound(SoundEvents.PORTAL_TRIGGER, SoundSource.BLOCKS, 0.4f, 0.5f);
            return;
        }
        // No open instance for this portal, so one has to be built or is already being built.
        if (inst == null) {
            // Checked before any queue or id is touched, so a missing theme leaves no state
            // behind.
            DungeonTheme t = DungeonTheme.get(server, theme);
            if (t == null) {
                // Donjon du thème pas encore disponible : refus immédiat.
                sp.displayClientMessage(Component.literal("Cette faille mène aux " + THEMES.getOrDefault(theme, theme)
                        + " — ce donjon n'est pas encore construit."), true);
                sp.playNotifySound(SoundEvents.PORTAL_TRIGGER, SoundSource.BLOCKS, 0.4f, 0.5f);
                return;
            }
            // Le groupe = toi + tes partenaires en ligne (3 au plus).
            List<Integer> lv = new ArrayList<>();
            // Collects generator levels for at most three online party members. The length of lv
            // later sets the shared lives.
            for (ServerPlayer m : SurvieSocial.onlineParty(sp)) if (lv.size() < 3) lv.add(FailleBuilder.levelFor(m));
            // These are static generator inputs on FailleBuilder shared by all builds. They are
            // read while createAsync runs and reset in the finally block below.
            FailleBuilder.party = lv;
            FailleBuilder.tier = tier;
            FailleBuilder.stars = Math.max(1, Math.min(3, stars));
            // The packed portal position is the key for BUILDING and BUILDING_SINCE and is stored
            // as Instance.portal.
            long key = portal.asLong();
            // Déjà en construction pour ce portail : on inscrit le joueur, il sera téléporté à la fin.
            List<UUID> waiting = BUILDING.get(key);
            Long since = BUILDING_SINCE.get(key);
            // Times use the wall clock, in milliseconds. A queue older than 120000 ms (two
            // minutes) is discarded, and this call starts a new build.
            if (waiting != null && since != null && System.currentTimeMillis() - since > 120_000) {
                // Construction bloquée depuis plus de 2 min : on suppose la tâche morte et on repart
                // de zéro (le portail redevient utilisable au lieu de refuser tout le monde).
                BUILDING.remove(key);
                waiting = null;
            }
            // A build is already running: the player is queued once and teleported when it
            // finishes.
            if (waiting != null) {
                if (!waiting.contains(sp.getUUID()) && waiting.size() >= MAX_PLAYERS && !sp.isCreative()) {
                    sp.displayClientMessage(Component.literal("Cette brèche est déjà pleine (" + MAX_PLAYERS + " joueurs au plus)."), true);
                    sp.playNotifySound(SoundEvents.PORTAL_TRIGGER, SoundSource.BLOCKS, 0.4f, 0.5f);
                    return;
                }
                if (!waiting.contains(sp.getUUID())) waiting.add(sp.getUUID());
                sp.displayClientMessage(Component.literal("La faille se forme… encore un instant."), true);
                return;
            }
            // The list must be mutable because later callers add themselves to it through
            // BUILDING. The callback reads this same list object.
            List<UUID> wait = new ArrayList<>(List.of(sp.getUUID()));
            BUILDING.put(key, wait);
            BUILDING_SINCE.put(key, System.currentTimeMillis());
            // Réglages capturés pour le rappel de fin de construction ; les défauts du générateur
            // sont remis dans le finally.
            int tierF = tier;
            int starsF = Math.max(1, Math.min(3, stars));
            // Party size is clamped to 1–3 and used as an index into LIVES. Two members give
            // LIVES[1] = 4; an empty party clamps to 1 and gives 3.
            int livesF = LIVES[Math.max(1, Math.min(3, lv.size())) - 1];
            // Set again just before createAsync, so the generator sees this request's values.
            FailleBuilder.party = lv;
            FailleBuilder.tier = tier;
            FailleBuilder.stars = starsF;
            boolean started;
            try {
                // STAR_ROOMS is indexed by stars - 1 to choose the room count. The lambda runs
                // later, inside the last step of the staged job.
                started = createAsync(server, theme, key, FailleBuilder.STAR_ROOMS[starsF - 1], ready -> {
                    // Clearing the queue first makes the next portal use join the finished
                    // instance instead of waiting again.
                    BUILDING.remove(key);
                    ready.tier = tierF;
                    ready.stars = starsF;
                    ready.lives = livesF;
                    data(server).setDirty();
                    // Because wait is the same list held in BUILDING, players queued during the
                    // build are included. Players who went offline are skipped and never added to
                    // entrants.
                    for (UUID u : wait) {
                        ServerPlayer p = server.getPlayerList().getPlayer(u);
                        if (p == null) continue;
                        p.displayClientMessage(Component.literal("La faille s'ouvre sur les "
                                + DungeonTheme.get(server, theme).title() + " — " + ready.rooms + " salles."), false);
                        ready.entrants.add(u);
                        teleportIn(p, ready);
                    }
                    data(server).setDirty();
                });
            } finally {
                // Défauts du générateur restaurés même si la préparation lève.
                FailleBuilder.party = List.of(6);
                FailleBuilder.tier = 1;
                FailleBuilder.stars = 1;
            }
            // false means the dimension or theme was missing. The queue entry is dropped so a
            // later attempt starts cleanly.
            if (!started) {
                BUILDING.remove(key);
                sp.displayClientMessage(Component.literal("La faille vacille… (dimension des failles introuvable)"), false);
                return;
            }
            sp.displayClientMessage(Component.literal("La faille se forme…"), true);
            return;
        }
        // entrants is a set, so adding a player twice has no effect.
        inst.entrants.add(sp.getUUID());
        d.setDirty();
        teleportIn(sp, inst);
    }

    /** Construit une instance de faille en tâche amortie (StagedWork).
     *  {@code ready} reçoit l'instance quand la construction est terminée ; false si la dimension
     *  ou le thème manque. */
    public static boolean createAsync(MinecraftServer server, String theme, long portal, int rooms,
                                      Consumer<Instance> ready) {
        // The checks come before any counter is used, so a false return consumes no id or slot.
        ServerLevel dim = dimension(server);
        DungeonTheme t = DungeonTheme.get(server, theme);
        if (dim == null || t == null) return false;
        Data d = data(server);
        Instance inst = new Instance();
        // The id and slot are taken and marked dirty right away, but the instance enters the map
        // only in the final step. If the job never finishes, the slot stays used and no instance
        // appears.
        inst.id = d.nextId++;
        inst.slot = d.nextSlot++;
        inst.theme = theme;
        inst.portal = portal;
        inst.created = server.overworld().getGameTime();
        // Grid cell from slot, 64 cells per row. Slot 65 gives x = 1000 + 1·4096 = 5096 and z =
        // 1000 + 1·4096 = 5096.
        inst.anchor = new BlockPos(1000 + (inst.slot % 64) * GRID, ANCHOR_Y, 1000 + (inst.slot / 64) * GRID);
        d.setDirty();
        // The seed combines the anchor and the creation time, so two instances with the same theme
        // produce different layouts.
        long seed = inst.anchor.asLong() ^ (inst.created * 31) ^ 0x9e3779b97f4a7c15L;
        // prepare runs synchronously inside this call, before enter's finally block resets the
        // FailleBuilder fields.
        FailleBuilder.Prep prep = FailleBuilder.prepare(dim, t, inst.anchor, seed, inst.id, rooms, 3);
        // Job order: preload the plan's bounds plus 8 blocks, run the assembler's block-placement
        // steps, then one final step that records the result.
        StagedWork.job("faille " + inst.id + " (" + theme + ")")
                .preload(dim, prep.plan().bounds().inflatedBy(8))
                .steps(DungeonAssembler.buildSteps(dim, prep.plan(), prep.opt()))
                .step(() -> {
                    // finish supplies the arrival, boss, gates, key doors, keys, bounds, room
                    // count and map data copied below.
                    FailleBuilder.Result r = FailleBuilder.finish(prep);
                    inst.arrival = r.arrival();
                    inst.boss = r.boss();
                    inst.gates.addAll(r.gates());
                    inst.keyDoors.addAll(r.keyDoors());
                    inst.bounds = r.bounds();
                    inst.keys.addAll(r.keys());
                    inst.rooms = r.rooms();
                    inst.rooms_map.addAll(r.map());
                    inst.pois.addAll(r.pois());
                    // Chunk release point: 1800 ticks from now in overworld time. onServerTick
                    // compares against it.
                    inst.forcedUntil = server.overworld().getGameTime() + 1800L;
                    // From here on, instanceAt, enter's portal lookup and the tick loop can see
                    // the instance.
                    d.instances.put(inst.id, inst);
                    d.setDirty();
                    LogUtils.getLogger().info("[Failles] instance {} ({}) : {} salles, arrivée {} (construite sans lag)",
                            inst.id, theme, inst.rooms, inst.arrival.toShortString());
                    // The callback runs inside this step, after the instance has been registered.
                    ready.accept(inst);
                }).start();
        return true;
    }

    /** Construit une instance de faille dans sa région (bloquant). */
    public static Instance create(MinecraftServer server, String theme, long portal, int rooms) {
        // Blocking variant with the same id, slot, anchor and seed rules as createAsync, but the
        // whole dungeon is built in this one call. Returns null, with no counters used, when the
        // dimension or theme is missing.
        ServerLevel dim = dimension(server);
        DungeonTheme t = DungeonTheme.get(server, theme);
        if (dim == null || t == null) return null;
        Data d = data(server);
        Instance inst = new Instance();
        inst.id = d.nextId++;
        inst.slot = d.nextSlot++;
        inst.theme = theme;
        inst.portal = portal;
        inst.created = server.overworld().getGameTime();
        inst.anchor = new BlockPos(1000 + (inst.slot % 64) * GRID, ANCHOR_Y, 1000 + (inst.slot / 64) * GRID);
        long seed = inst.anchor.asLong() ^ (inst.created * 31) ^ 0x9e3779b97f4a7c15L;
        // The single build call returns the same kind of Result as FailleBuilder.finish.
        FailleBuilder.Result r = FailleBuilder.build(dim, t, inst.anchor, seed,
                inst.id, rooms, 3);
        inst.arrival = r.arrival();
        inst.boss = r.boss();
        inst.gates.addAll(r.gates());
        inst.keyDoors.addAll(r.keyDoors());
        inst.bounds = r.bounds();
        inst.keys.addAll(r.keys());
        inst.rooms = r.rooms();
        inst.rooms_map.addAll(r.map());
        inst.pois.addAll(r.pois());
        inst.forcedUntil = server.overworld().getGameTime() + 1800L;
        d.instances.put(inst.id, inst);
        d.setDirty();
        LogUtils.getLogger().info("[Failles] instance {} ({}) : {} salles, arrivée {}, clés {}, herses {}",
                inst.id, theme, inst.rooms, inst.arrival.toShortString(), inst.keys, inst.gates.size());
        return inst;
    }

    /**
     * Does nothing without the dimension or an arrival point. Called on first entry, when joining,
     * and on a shared-life respawn.
     */
    public static void teleportIn(ServerPlayer sp, Instance inst) {
        ServerLevel dim = dimension(sp.server);
        if (dim == null || inst.arrival == null) return;
        // Charge les chunks autour de l'arrivée avant la téléportation.
        ChunkPos ac = new ChunkPos(inst.arrival);
        // Loads the 5×5 chunks around the arrival, two chunks in every direction, before the
        // player lands.
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++)
                dim.getChunk(ac.x + dx, ac.z + dz);
        // Exit doors in loaded chunks take the instance's theme on each entry.
        themeExits(dim, inst);
        // The return point is recorded only when the player arrives from another dimension. A
        // player who respawned elsewhere and comes back gets that spot recorded, while a teleport
        // inside the dimension keeps the old one.
        if (!sp.level().dimension().equals(DIM)) {
            inst.back.put(sp.getUUID(), GlobalPos.of(sp.level().dimension(), sp.blockPosition()));
            sendTransition(sp, "faille.entree", inst.theme, true);
        }
        data(sp.server).setDirty();
        // Adding 0.5 centres the player on the arrival block; the empty set means absolute
        // coordinates.
        sp.teleportTo(dim, inst.arrival.getX() + 0.5, inst.arrival.getY(), inst.arrival.getZ() + 0.5,
                Set.of(), sp.getYRot(), sp.getXRot());
        dim.playSound(null, inst.arrival, SoundEvents.PORTAL_TRAVEL, SoundSource.PLAYERS, 0.4f, 1.4f);
        // Objectif envoyé tout de suite plutôt qu'au tick suivant.
        FailleObjectivePacketHelper.send(sp, dim, inst, true);
    }

    /** Habillage client (titre + thème) envoyé à l'entrée / à la sortie d'une faille. */
    private static void sendTransition(ServerPlayer sp, String channel, String theme, boolean withTitle) {
        // Thème connu de FailleTheme : son titre ; sinon, titre tiré de THEMES.
        String id = (theme == null || theme.isEmpty()) ? "ruines" : theme;
        // If FailleTheme.of returns a theme whose id differs from the requested one, the id is
        // treated as unknown and the THEMES title is used instead.
        FailleTheme t = FailleTheme.of(id);
        boolean known = t.id().equals(id);
        JsonObject fx = new JsonObject();
        fx.addProperty("color", t.titleColor());
        // leave passes false, so exits send an empty title with only the colour and theme.
        fx.addProperty("title", !withTitle ? "" : (known ? t.upperTitle()
                : THEMES.getOrDefault(id, "").toUpperCase(Locale.ROOT)));
        fx.addProperty("theme", id);
        StoryNet.send(sp, channel, fx.toString());
    }

    /** À chaque entrée, les portes de sortie chargées reçoivent le thème de l'instance. */
    private static void themeExits(ServerLevel dim, Instance inst) {
        // Only points of kind "sortie" in loaded chunks are touched, and the block entity is
        // updated only when its theme differs.
        for (DungeonMap.Poi q : inst.pois) {
            if (!q.kind().equals("sortie") || !dim.isLoaded(q.pos())) continue;
            if (dim.getBlockEntity(q.pos()) instanceof FailleBlock.Entity be && !inst.theme.equals(be.theme()))
                be.setTheme(inst.theme);
        }
    }

    /**
     * Removes the player's return point from every instance, so no stale entry survives an exit.
     */
    public static void leave(ServerPlayer sp) {
        MinecraftServer server = sp.server;
        GlobalPos back = null;
        boolean inFaille = sp.level().dimension().equals(DIM);
        // from is the instance around the player's position. If there is none, it falls back to
        // the first instance that held a return point for them.
        Instance from = inFaille ? instanceAt(server, sp.blockPosition()) : null;
        for (Instance i : data(server).instances.values()) {
            GlobalPos g = i.back.remove(sp.getUUID());
            if (g != null) {
                back = g;
                if (from == null) from = i;
            }
        }
        data(server).setDirty();
        // With no return point, or an unknown dimension, the player goes to the overworld's shared
        // spawn.
        ServerLevel dest = back == null ? server.overworld() : server.getLevel(back.dimension());
        if (dest == null) dest = server.overworld();
        BlockPos p = back == null ? dest.getSharedSpawnPos() : back.pos();
        // The exit transition is sent only when the player actually leaves this dimension.
        if (inFaille && !dest.dimension().equals(DIM))
            sendTransition(sp, "faille.sortie", from == null ? "ruines" : from.theme, false);
        sp.teleportTo(dest, p.getX() + 0.5, p.getY(), p.getZ() + 0.5, Set.of(), sp.getYRot(), sp.getXRot());
        sp.playNotifySound(SoundEvents.PORTAL_TRAVEL, SoundSource.PLAYERS, 0.4f, 1.6f);
    }

    /** L'instance (si elle existe) dont l'enveloppe contient cette position. */
    public static Instance instanceAt(MinecraftServer server, BlockPos pos) {
        // Returns the first instance in map order whose bounds, grown by 16 blocks, contain the
        // position, or null.
        for (Instance i : data(server).instances.values())
            if (i.bounds != null && i.bounds.inflatedBy(16).isInside(pos)) return i;
        return null;
    }

    /** Dards piégés de faille : dégâts calculés par TrapDamage (15 %, plafonnés à 10 par touche). */
    public static void onDartHit(LivingIncomingDamageEvent e) {
        // A projectile tagged faille_dart has its damage replaced by the TrapDamage result instead
        // of keeping the hit's own amount.
        if (e.getSource().getDirectEntity() != null
                && e.getSource().getDirectEntity().getTags().contains("faille_dart"))
            e.setAmount(TrapDamage.of(e.getEntity(), 0.15f, 10.0f));

        // Mobs de faille : +50 % de dégâts contre les joueurs.
        var src = e.getSource().getEntity();
        // A non-player attacker with any tag starting with "faille_" deals 1.5× to players. The
        // break applies the bonus once, so 6 becomes 9 even with several such tags.
        if (src != null && !(src instanceof Player) && e.getEntity() instanceof Player) {
            for (String t : src.getTags())
                if (t.startsWith("faille_")) { e.setAmount(e.getAmount() * 1.5f); break; }
        }
    }

    /**
     * Counts a death only inside an OPEN instance in this dimension. Deaths elsewhere and after
     * CLEARED or FAILED cost no life.
     */
    private static void playerDied(ServerPlayer sp) {
        if (!sp.level().dimension().equals(DIM)) return;
        Instance inst = instanceAt(sp.server, sp.blockPosition());
        if (inst == null || !inst.state.equals("OPEN")) return;
        // Lives never go below 0. With 3 lives, the third death sets the count to 0 and takes the
        // failure branch.
        inst.lives = Math.max(0, inst.lives - 1);
        data(sp.server).setDirty();
        ServerLevel dim = dimension(sp.server);
        // Lives remain, so the player is marked to be sent back into the instance on respawn.
        if (inst.lives > 0) {
            // Vies partagées : on inscrit le mort pour le renvoyer dans la faille à son respawn.
            RESPAWN_IN.put(sp.getUUID(), inst.id);
            for (ServerPlayer p : playersIn(dim, inst))
                p.displayClientMessage(Component.literal(sp.getGameProfile().getName() + " est tombé : "
                        + inst.lives + " vie(s) restante(s) pour l'équipe."), false);
            return;
        }
        // Plus de vies : échec — on renvoie tout le monde de la faille.
        inst.state = "FAILED";
        // The dying player is skipped: they respawn normally and, with no RESPAWN_IN entry, are
        // not sent back.
        for (ServerPlayer p : playersIn(dim, inst)) {
            if (p == sp) continue;
            p.displayClientMessage(Component.literal("Plus aucune vie : la brèche se referme et vous rejette."), false);
            p.playNotifySound(SoundEvents.PORTAL_TRAVEL, SoundSource.PLAYERS, 0.4f, 0.6f);
            // A packet with an empty name and visible false hides the client boss bar before the
            // player is sent out.
            PacketDistributor.sendToPlayer(p, new BossBarPacket("", 0, false));
            leave(p);
        }
        sp.displayClientMessage(Component.literal("Plus aucune vie : la tentative a échoué."), false);
    }

    /** Vies partagées : joueur mort en faille → renvoyé dans la faille à son respawn (instance encore ouverte). */
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
        // Only server-side players are handled.
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        if (e.isEndConquered()) return; // retour d'End : pas de renvoi
        // Removing the entry makes the return one-shot, even if the instance has closed in the
        // meantime.
        Integer id = RESPAWN_IN.remove(sp.getUUID());
        if (id == null) return;
        // The return happens only while the instance is still OPEN. server.execute runs the
        // teleport as a queued server task instead of inside the event.
        Instance inst = get(sp.server, id);
        if (inst != null && inst.state.equals("OPEN"))
            sp.server.execute(() -> teleportIn(sp, inst));
    }

    /** Mort d'un joueur en faille, ou d'un boss de faille (faille nettoyée). */
    public static void onDeath(LivingDeathEvent e) {
        // Player deaths go to the shared-lives logic and never reach the boss check.
        if (e.getEntity() instanceof ServerPlayer sp) { playerDied(sp); return; }
        LivingEntity le = e.getEntity();
        // The instance id comes from the boss's "faille_<id>" tag; substring(7) strips the
        // seven-character prefix, so "faille_12" gives 12. Tags such as "faille_dart" fail to
        // parse and are ignored.
        if (le.getTags().contains("faille_boss") && le.level() instanceof ServerLevel sl) {
            for (String t : le.getTags())
                if (t.startsWith("faille_") && !t.equals("faille_boss"))
                    try { clear(sl.getServer(), Integer.parseInt(t.substring(7))); } catch (NumberFormatException ignored) {}
        }
    }

    /** Boss vaincu : faille nettoyée, herses ouvertes immédiatement. */
    public static void clear(MinecraftServer server, int id) {
        // Does nothing for an unknown id or a missing dimension.
        Instance inst = get(server, id);
        ServerLevel dim = dimension(server);
        if (inst == null || dim == null) return;
        // Les herses s'ouvrent : la sortie se rejoint immédiatement.
        openGates(dim, inst);
        // Les invoqués disparaissent avec le boss : on nettoie l'arène.
        if (inst.bounds != null)
            for (Entity e : dim.getEntities((Entity) null, AABB.of(inst.bounds).inflate(8))) {
                // Only Thornling and ThornVine entities carrying this instance's tag, within the
                // bounds plus 8 blocks, are removed, each with a leaf burst.
                if ((e instanceof ThornlingEntity
                        || e instanceof ThornVineEntity)
                        && e.getTags().contains("faille_" + id)) {
                    dim.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.AZALEA_LEAVES.defaultBlockState()),
                            e.getX(), e.getY() + 0.5, e.getZ(), 10, 0.3, 0.3, 0.3, 0.05);
                    e.discard();
                }
            }
        // CLEARED stops the boss tick logic, deaths counting against lives and respawn returns for
        // this instance.
        inst.state = "CLEARED";
        data(server).setDirty();
        BARS.remove(id);
        for (ServerPlayer p : playersIn(dim, inst)) {
            PacketDistributor.sendToPlayer(p, new BossBarPacket("", 0, false));
            p.displayClientMessage(Component.literal(FailleTheme.of(inst.theme).bossDeath()), false);
            p.playNotifySound(SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 0.6f, 0.7f);
        }
    }

    /** Ouvre les herses de la sortie. Renvoie combien. */
    public static int openGates(ServerLevel dim, Instance inst) {
        // Counts only LOCK_DOOR blocks that are still closed, so calling it again on open gates
        // returns 0.
        int n = 0;
        for (BlockPos g : inst.gates) {
            BlockState st = dim.getBlockState(g);
            if (st.is(FoxBlocks.LOCK_DOOR.get()) && !st.getValue(LockDoorBlock.OPEN)) {
                LockDoorBlock.open(dim, g, st);
                n++;
            }
        }
        return n;
    }

    /**
     * Players in the dimension within the bounds plus 24 blocks; without bounds, the list is
     * empty.
     */
    static List<ServerPlayer> playersIn(ServerLevel dim, Instance inst) {
        List<ServerPlayer> out = new ArrayList<>();
        if (inst.bounds == null) return out;
        BoundingBox b = inst.bounds.inflatedBy(24); // marge autour de l'instance
        for (ServerPlayer p : dim.players())
            if (b.isInside(p.blockPosition())) out.add(p);
        return out;
    }

    // ------------------------------------------------------------------
    // Arène de boss : barre de vie

    public static void onServerTick(ServerTickEvent.Post e) {
        // The handler runs only every tenth tick.
        MinecraftServer server = e.getServer();
        if (server.getTickCount() % 10 != 0) return;
        ServerLevel dim = dimension(server);
        if (dim == null) return;
        // Objectifs de mission rafraîchis une fois par seconde.
        if (server.getTickCount() % 20 == 0) FailleObjectivePacketHelper.tick(server, dim);
        for (Instance inst : data(server).instances.values()) {
            // Relâche les chunks forcés autour de l'arrivée une fois le délai écoulé.
            if (inst.forcedUntil > 0 && server.overworld().getGameTime() > inst.forcedUntil && inst.arrival != null) {
                ChunkPos ac = new ChunkPos(inst.arrival);
                for (int dx = -3; dx <= 3; dx++)
                    for (int dz = -3; dz <= 3; dz++)
                        dim.setChunkForced(ac.x + dx, ac.z + dz, false);
                inst.forcedUntil = 0;
                data(server).setDirty();
            }
            // The boss bar and reinforcements apply only to OPEN instances that have a boss.
            if (!inst.state.equals("OPEN") || inst.boss == null) continue;
            List<ServerPlayer> near = playersIn(dim, inst);
            ServerBossEvent bar = BARS.get(inst.id);
            // With no player nearby, nothing is sent or spawned for this instance.
            if (near.isEmpty()) continue;
            {
                // getEntity returns null when the boss is not loaded, which skips the whole block.
                Entity be = dim.getEntity(inst.boss);
                if (be instanceof LivingEntity boss && boss.isAlive()) {
                    // Barre de vie envoyée seulement une fois le boss réveillé (Ent non dormant,
                    // Maître-forgeron avec une cible).
                    boolean awake = boss instanceof EntEntity ent ? !ent.isDormant()
                            : !(boss instanceof ForgeMasterEntity fm) || fm.getTarget() != null;
                    // Awake means an Ent that is not dormant or a ForgeMaster that has a target;
                    // any other boss counts as always awake.
                    if (awake) {
                        // Progress is health over max health, clamped at 0; 150 of 300 gives 0.5.
                        // The last argument is 2 for the fonderie theme and 0 otherwise.
                        var pk = new BossBarPacket(boss.getCustomName() == null ? FailleTheme.of(inst.theme).bossName() : boss.getCustomName().getString(),
                                Math.max(0, boss.getHealth() / boss.getMaxHealth()), true,
                                FailleTheme.of(inst.theme).isFonderie() ? 2 : 0);
                        for (ServerPlayer p : near)
                            PacketDistributor.sendToPlayer(p, pk);
                    }
                    // Reine des racines et Maître-forgeron n'appellent pas de renforts.
                    if (!(boss instanceof RootQueenEntity)
                            && !(boss instanceof ForgeMasterEntity)) {
                        // Sous 90 % des PV, toutes les 20 s, le boss appelle des renforts (3 vivants au plus).
                        if (server.getTickCount() % 400 == 0 && boss.getHealth() < boss.getMaxHealth() * 0.9f) {
                            // Dead or unloaded reinforcements are pruned first, so the cap of 3
                            // counts only living ones. The surrounding check fires every 400
                            // ticks, and only below 90 % health, which is under 270 for a
                            // 300-health boss.
                            inst.adds.removeIf(u -> { Entity en = dim.getEntity(u); return !(en instanceof LivingEntity l) || !l.isAlive(); });
                            if (inst.adds.size() < 3) {
                                String addId = "foxdeathmod:moss_sentinel";
                                // Each axis is offset by -3 to 3. If that block is not air, the
                                // spawn falls back to the boss's own block.
                                BlockPos at = boss.blockPosition().offset(dim.random.nextInt(7) - 3, 0, dim.random.nextInt(7) - 3);
                                if (!dim.getBlockState(at).isAir()) at = boss.blockPosition();
                                CompoundTag nbt = new CompoundTag();
                                nbt.putString("id", addId);
                                if (addId.endsWith("moss_sentinel")) nbt.putInt("Variant", 0);
                                // Marked persistent so the reinforcement is not despawned by
                                // distance.
                                nbt.putBoolean("PersistenceRequired", true);
                                final BlockPos spot = at;
                                // The lambda places the new entity at the block centre before it
                                // is added to the world.
                                Entity add = EntityType.loadEntityRecursive(nbt, dim,
                                        en -> { en.moveTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, 0f, 0f); return en; });
                                if (add != null) {
                                    // The tag ties the reinforcement to this instance and, because
                                    // it starts with "faille_", gives it the 1.5× damage against
                                    // players in onDartHit.
                                    add.addTag("faille_" + inst.id);
                                    dim.addFreshEntity(add);
                                    inst.adds.add(add.getUUID());
                                    dim.playSound(null, spot, SoundEvents.AZALEA_LEAVES_BREAK, SoundSource.HOSTILE, 1.5f, 0.6f);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
