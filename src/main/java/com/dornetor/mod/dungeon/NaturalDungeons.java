/*
 * Keeps a persistent registry of placed dungeons and drives their lifecycle. register records a
 * freshly built plan, picks the entrance seal, fills chests, spawns mobs and installs the entrance
 * panel. reset and finishReset rebuild the interior through staged jobs, setState opens or closes
 * the entrance, and remove restores the recorded terrain before forgetting the entry. A server
 * tick handler refreshes panels, starts resets after a boss kill or a configured closing delay,
 * and ejects players from closed dungeons. Break, place, explosion and piston handlers protect
 * dungeon rooms and the faille dimension, so players can only undo blocks they placed themselves.
 */
package com.dornetor.mod.dungeon;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.FoxItems;
import com.dornetor.mod.cubees.CubeeEnchant;
import com.dornetor.mod.cubees.CubeeScrollItem;
import com.dornetor.mod.faille.FailleInteract;
import com.dornetor.mod.faille.FailleManager;
import com.dornetor.mod.faille.LockDoorBlock;
import com.dornetor.mod.faille.LockDoorBlockEntity;
import com.dornetor.mod.gear.Gear;
import com.dornetor.mod.intro.IntroReset;
import com.dornetor.mod.loot.Butin;
import com.dornetor.mod.loot.LootChestBlockEntity;
import com.dornetor.mod.server.survie.SurvieDungeons;
import com.dornetor.mod.util.StagedWork;
import com.dornetor.mod.world.WindowPortals;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;

public final class NaturalDungeons {
    private NaturalDungeons() {}

    /** Un donjon de la flotte, tel qu'il est sauvegardé. */
    public static final class Dungeon {
        /**
         * Assigned from Data.nextId in register. It is the key in Data.dungeons, the suffix of
         * every entity tag this class writes (donjon_panel_<id>, donjon_ctl_<id>_…,
         * donjon_timer_<id>), the events key "d"+id, and the name of the terrain file <id>.dat
         * read by remove.
         */
        public int id;
        public String theme;
        public BlockPos anchor;          // première cellule (l'ouverture)
        public Direction facing;         // porte vers l'extérieur (= sens d'arrivée)
        public long seed;
        public int rooms;
        public int ground;
        /**
         * register sets this to 1, and every reset layout attempt increments it first. The layout
         * seed is seed + 1000 × generation, so seed 42 builds its first reset plan with 42 + 1000
         * × 2 = 2042. Chest filling uses seed + generation and events use seed × 31 + generation.
         */
        public int generation;           // variante de plan (reset bumpe la seed)
        /**
         * save omits the key while it is 5, so a missing key loads back as 5. register clamps the
         * value to 1..5. load only raises values below 1.
         */
        public int lvlMax = 5;           // palier (1..5)
        public boolean labels;
        /**
         * Compared with equals against "OPEN" and "CLOSED" everywhere. The panel treats any other
         * string as not open, and the tick's reopen and eject loops treat it as not closed.
         */
        public String state = "OPEN";    // OPEN / CLOSED
        public BoundingBox bounds;       // emprise du donjon
        public BlockPos gate;            // porte contextuelle (salle d'entrée)
        /** Chaque salle posée ; absent → emprise unique. */
        public final List<BoundingBox> boxes = new ArrayList<>();
        /** Sceau : 1 = perçage du trou d'arrivée, 0 = porte contextuelle. */
        public int sealKind;
        /** Les cases du sol percé sous l'entrée (sceau 1). */
        public final List<BlockPos> seal = new ArrayList<>();
        /** Le plan relevé des salles. */
        public final List<DungeonMap.Room> map = new ArrayList<>();
        /** Repères : les coffres garnis et la salle du boss. */
        public final List<DungeonMap.Poi> pois = new ArrayList<>();
        /** Blocs posés par les joueurs dans ce donjon : seuls ceux-là se cassent librement. */
        public final Set<Long> placed = new HashSet<>();
        /** Instant de la fermeture (0 = ouvert). */
        public long closedAt;
        /** Régénération programmée après le boss (0 = non planifiée). */
        public long resetAt;
        /** Dimension du donjon (intro = grotte souterraine). */
        public String dim = "minecraft:overworld";
        /** Nom de l'île, s'il y en a une. */
        public String island;
        /** UUID des mobs clés du donjon. */
        public final Set<UUID> keyMobs = new HashSet<>();
        /**
         * Like seal, these are only saved and loaded here, as packed BlockPos longs.
         */
        public final List<BlockPos> bossSeal = new ArrayList<>();
        public final List<BlockPos> treasureSeal = new ArrayList<>();
        /**
         * Written only when non-null and read back only when the key exists, so null survives a
         * save/load round trip.
         */
        public BlockPos sealLabel;
        /** Version du panneau posé (voir installPanel). */
        public int panelV;

        /**
         * Every position list is stored as a long array of BlockPos.asLong values, and every box
         * as an int array in min-then-max order. load rebuilds the same structures from those
         * arrays.
         */
        CompoundTag save() {
            CompoundTag c = new CompoundTag();
            c.putInt("Id", id);
            c.putString("Theme", theme);
            c.put("Anchor", NbtUtils.writeBlockPos(anchor));
            c.putString("Facing", facing.getSerializedName());
            c.putLong("Seed", seed);
            c.putInt("Rooms", rooms);
            // Always written true, so a record saved here is read back by load with its room count
            // unchanged.
            c.putBoolean("SallesV2", true);
            c.putInt("Ground", ground);
            c.putInt("Generation", generation);
            c.putBoolean("Labels", labels);
            if (lvlMax != 5) c.putInt("LvlMax", lvlMax);
            c.putString("State", state);
            // The six ints are minX, minY, minZ, maxX, maxY, maxZ. load accepts the array only
            // when it has exactly six entries.
            if (bounds != null) c.putIntArray("Bounds", new int[] {
                    bounds.minX(), bounds.minY(), bounds.minZ(),
                    bounds.maxX(), bounds.maxY(), bounds.maxZ() });
            if (gate != null) c.put("Gate", NbtUtils.writeBlockPos(gate));
            ListTag bl = new ListTag();
            for (BoundingBox b : boxes) bl.add(new IntArrayTag(new int[] {
                    b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ() }));
            c.put("Boxes", bl);
            c.putInt("SealKind", sealKind);
            long[] sl = new long[seal.size()];
            for (int i = 0; i < sl.length; i++) sl[i] = seal.get(i).asLong();
            c.putLongArray("Seal", sl);
            c.put("MapRooms", DungeonMap.saveRooms(map));
            c.put("Pois", DungeonMap.savePois(pois));
            // The set is copied in its own iteration order. Only membership matters to the break,
            // place and explosion checks, so the order carries no meaning.
            long[] pl = new long[placed.size()];
            int k = 0;
            for (long l : placed) pl[k++] = l;
            c.putLongArray("Placed", pl);
            c.putLong("ClosedAt", closedAt);
            c.putLong("ResetAt", resetAt);
            c.putString("Dim", dim);
            if (island != null) c.putString("Island", island);
            ListTag km = new ListTag();
            // createUUID produces an int-array tag, which is why load reads KeyMobs as a list of
            // tag type 11.
            for (UUID u : keyMobs) km.add(NbtUtils.createUUID(u));
            c.put("KeyMobs", km);
            long[] bs = new long[bossSeal.size()];
            for (int i = 0; i < bs.length; i++) bs[i] = bossSeal.get(i).asLong();
            c.putLongArray("BossSeal", bs);
            long[] ts = new long[treasureSeal.size()];
            for (int i = 0; i < ts.length; i++) ts[i] = treasureSeal.get(i).asLong();
            c.putLongArray("TreasureSeal", ts);
            if (sealLabel != null) c.putLong("SealLabel", sealLabel.asLong());
            c.putInt("PanelV", panelV);
            return c;
        }

        /**
         * Missing keys read as 0, false, an empty string or an empty array through the CompoundTag
         * getters. The explicit fallbacks below cover the fields where that default would not
         * work.
         */
        static Dungeon load(CompoundTag c) {
            Dungeon d = new Dungeon();
            d.id = c.getInt("Id");
            d.theme = c.getString("Theme");
            // A record without an anchor loads at BlockPos.ZERO rather than null, so equals and
            // relative calls on it stay valid.
            d.anchor = NbtUtils.readBlockPos(c, "Anchor").orElse(BlockPos.ZERO);
            // An unknown or empty facing name makes byName return null, and the dungeon then faces
            // NORTH.
            d.facing = Direction.byName(c.getString("Facing")) == null
                    ? Direction.NORTH : Direction.byName(c.getString("Facing"));
            d.seed = c.getLong("Seed");
            /* Anciennes sauvegardes (sans SallesV2) : le compte de salles est converti. */
            d.rooms = c.getBoolean("SallesV2") ? c.getInt("Rooms")
                    : Math.max(3, Math.round(c.getInt("Rooms") * 0.5f) + 2);
            d.ground = c.getInt("Ground");
            d.generation = c.getInt("Generation");
            d.labels = c.getBoolean("Labels");
            // Only raised to at least 1 here. Values above 5 are not clamped on load.
            if (c.contains("LvlMax")) d.lvlMax = Math.max(1, c.getInt("LvlMax"));
            d.state = c.getString("State");
            int[] b = c.getIntArray("Bounds");
            if (b.length == 6) d.bounds = new BoundingBox(b[0], b[1], b[2], b[3], b[4], b[5]);
            d.gate = NbtUtils.readBlockPos(c, "Gate").orElse(null);
            // 11 is the NBT int-array tag type. Entries whose array length is not 6 are dropped
            // silently.
            for (Tag t : c.getList("Boxes", 11)) {
                int[] a = ((IntArrayTag) t).getAsIntArray();
                if (a.length == 6) d.boxes.add(new BoundingBox(a[0], a[1], a[2], a[3], a[4], a[5]));
            }
            d.sealKind = c.getInt("SealKind");
            for (long l : c.getLongArray("Seal")) d.seal.add(BlockPos.of(l));
            // 10 is the compound tag type. The room and POI codecs belong to DungeonMap.
            d.map.addAll(DungeonMap.loadRooms(c.getList("MapRooms", 10)));
            d.pois.addAll(DungeonMap.loadPois(c.getList("Pois", 10)));
            for (long l : c.getLongArray("Placed")) d.placed.add(l);
            d.closedAt = c.getLong("ClosedAt");
            d.resetAt = c.getLong("ResetAt");
            // Without the key, the field keeps its overworld default.
            if (c.contains("Dim")) d.dim = c.getString("Dim");
            if (c.contains("Island")) d.island = c.getString("Island");
            for (Tag t : c.getList("KeyMobs", 11)) d.keyMobs.add(NbtUtils.loadUUID(t));
            for (long l : c.getLongArray("BossSeal")) d.bossSeal.add(BlockPos.of(l));
            for (long l : c.getLongArray("TreasureSeal")) d.treasureSeal.add(BlockPos.of(l));
            if (c.contains("SealLabel")) d.sealLabel = BlockPos.of(c.getLong("SealLabel"));
            d.panelV = c.getInt("PanelV");
            return d;
        }
    }

    /**
     * Every dungeon of every dimension lives in this single SavedData. LinkedHashMap keeps
     * registration order, so saving, the tick loops and dungeonAt all scan dungeons in the order
     * they were registered.
     */
    private static final class Data extends SavedData {
        final Map<Integer, Dungeon> dungeons = new LinkedHashMap<>();
        /**
         * Only ever incremented in register. load forces it to at least 1, so the ids of forgotten
         * dungeons are not handed out again while the counter is saved.
         */
        int nextId = 1;

        static Data load(CompoundTag tag, HolderLookup.Provider reg) {
            Data d = new Data();
            // A missing NextId reads as 0 and is raised to 1. Each dungeon is keyed by its own
            // stored Id, so a duplicate Id in the list keeps the last one read.
            d.nextId = Math.max(1, tag.getInt("NextId"));
            faillePlaced.clear();
            for (long l : tag.getLongArray("FaillePlaced")) faillePlaced.add(l);
            for (Tag t : tag.getList("Dungeons", 10)) {
                Dungeon x = Dungeon.load((CompoundTag) t);
                d.dungeons.put(x.id, x);
            }
            return d;
        }

        /**
         * Writes the counter alongside the list so that reloaded ids keep growing from where they
         * stopped.
         */
        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider reg) {
            tag.putInt("NextId", nextId);
            ListTag l = new ListTag();
            for (Dungeon d : dungeons.values()) l.add(d.save());
            tag.put("Dungeons", l);
            tag.putLongArray("FaillePlaced", faillePlaced.stream().mapToLong(Long::longValue).toArray());
            return tag;
        }
    }

    /**
     * Every access goes through the overworld data storage under the key "dornetor_donjons",
     * whatever dimension the dungeon is in. computeIfAbsent loads the file once or creates an
     * empty Data on first use. The null data-fixer type means no data fixing is applied.
     */
    private static Data data(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Data::new, Data::load, null), "dornetor_donjons");
    }

    /** Toute la flotte. */
    public static List<Dungeon> all(MinecraftServer server) {
        // Returns a copy, so callers can iterate it while register or forget change the underlying
        // map. reset relies on this when it reads the other dungeons to avoid.
        return new ArrayList<>(data(server).dungeons.values());
    }


    public static void markDirty(MinecraftServer server) {
        // For callers that change a Dungeon's fields in place. Without this call the change is not
        // written on the next save.
        data(server).setDirty();
    }

    public static Dungeon get(MinecraftServer server, int id) {
        return data(server).dungeons.get(id);
    }

    /** Oublie un donjon de la flotte et son relevé de terrain (les blocs restent en place). */
    public static boolean forget(MinecraftServer server, int id) {
        // Returns false and touches nothing when the id is unknown. Otherwise it drops the record
        // and its terrain file, but leaves every block, entity and panel in the world.
        Data d = data(server);
        if (d.dungeons.remove(id) == null) return false;
        d.setDirty();
        DungeonTerrain.delete(server, id);
        /* Prévenir la config de survie et les portails qui montrent ce donjon. */
        SurvieDungeons.markDirty();
        WindowPortals.refreshAll(server);
        return true;
    }

    /** La dimension de déroulé du donjon (intro = sa grotte souterraine). */
    public static ServerLevel levelOf(MinecraftServer server, Dungeon d) {
        // The stored dimension string is parsed into a level key. When the server has no such
        // level, the overworld is returned, so callers always get a level. A malformed string
        // makes ResourceLocation.parse throw.
        ServerLevel l = server.getLevel(ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.parse(d.dim)));
        return l != null ? l : server.overworld();
    }

    /**
     * Compares the stored string with the level's dimension id in its string form, for example
     * "minecraft:overworld".
     */
    private static boolean inLevel(Dungeon d, Level level) {
        return d.dim.equals(level.dimension().location().toString());
    }

    /** Enregistre un plan posé. Même ancre dans la même dimension = remplace. */
    public static Dungeon register(ServerLevel level, DungeonAssembler.Plan plan,
            DungeonAssembler.Options opt, long seedUsed, CompoundTag terrain) {
        // Plain registration: tier 5 and no island.
        return register(level, plan, opt, seedUsed, terrain, 5, null);
    }

    /** Avec palier : lvlMax ramené à 1..5, island = nom de l'île. */
    public static Dungeon register(ServerLevel level, DungeonAssembler.Plan plan,
            DungeonAssembler.Options opt, long seedUsed, CompoundTag terrain, int lvlMax, String island) {
        Data d = data(level.getServer());
        // Any earlier dungeon with the same anchor in the same dimension is dropped from the map
        // before the new id is taken. Re-registering a spot therefore yields a fresh id rather
        // than reusing the old one.
        d.dungeons.values().removeIf(x -> x.anchor.equals(plan.anchor()) && inLevel(x, level));
        Dungeon dg = new Dungeon();
        dg.id = d.nextId++;
        dg.theme = plan.theme().key();
        dg.anchor = plan.anchor();
        dg.facing = plan.facing();
        dg.seed = seedUsed;
        dg.rooms = opt.rooms;
        dg.ground = opt.groundY;
        dg.labels = opt.labels;
        dg.bounds = plan.bounds();
        dg.generation = 1;
        dg.lvlMax = Math.max(1, Math.min(5, lvlMax));
        dg.island = island;
        dg.dim = level.dimension().location().toString();
        // The terrain snapshot is filed under the new id before anything else. With a null
        // snapshot there is no record, and remove later reports -1 for this dungeon.
        if (terrain != null) DungeonTerrain.save(level.getServer(), dg.id, terrain);
        // boxes must be filled before computeSeal, which reads boxes.get(0) as the entrance room.
        // map must be filled before fillChests, which looks up treasure, hand and boss rooms by
        // title and kind.
        for (DungeonAssembler.Placed p : plan.rooms()) dg.boxes.add(p.box());
        dg.map.clear();
        dg.map.addAll(DungeonMap.fromPlan(plan, level));
        dg.placed.clear();
        computeSeal(level, dg);
        // Clears any lock door left on the anchor and leaves gate null, so openGate and closeGate
        // return at once until gate is set again.
        removeOldGate(level, dg);
        /* Les événements du donjon. */
        DungeonEvents.setup(level, "d" + dg.id, "donjon_mob_" + dg.id, plan, dg.seed * 31L + dg.generation, dg.lvlMax);
        DungeonEvents.maskMap(level.getServer(), "d" + dg.id, dg.map);
        fillChests(level, dg);
        DungeonMobs.populate(level, dg, plan.rooms());
        DungeonNodes.populate(level, dg, plan.rooms());
        SurvieDungeons.markDirty();
        installPanel(level, dg);
        // The record enters the map only after chests, mobs, nodes and the panel are in place.
        // setDirty then schedules the save, and the portals are refreshed to show the new dungeon.
        d.dungeons.put(dg.id, dg);
        d.setDirty();
        WindowPortals.refreshAll(level.getServer());
        return dg;
    }

    /** Retire un donjon : vide ses entités, remet le terrain relevé, puis l'oublie.
     *  Renvoie le nombre de blocs remis (-1 sans relevé). */
    public static int remove(ServerLevel source, Dungeon dg) {
        // Works in the dungeon's own dimension, whatever level the caller passed in.
        ServerLevel level = levelOf(source.getServer(), dg);
        // Stays -1 when there are no bounds, no terrain file, or the file cannot be read.
        int n = -1;
        if (dg.bounds != null) {
            /* Vider l'intérieur : toutes les entités sauf les joueurs. */
            dg.keyMobs.clear();
            // The first sweep discards every non-player entity within the bounds plus 2 blocks,
            // including the panel's labels and buttons.
            for (Entity e : level.getEntities((Entity) null, net.minecraft.world.phys.AABB.of(dg.bounds).inflate(2))) {
                if (!(e instanceof Player)) e.discard();
            }
            /* Les entités marquées de ce donjon, dans un large rayon. */
            for (Entity e : level.getEntities((Entity) null, net.minecraft.world.phys.AABB.of(dg.bounds).inflate(96))) {
                for (String t : e.getTags()) {
                    if (t.startsWith("donjon_") && t.endsWith("_" + dg.id)) {
                        e.discard();
                        break;
                    }
                }
            }
            CompoundTag root = null;
            // The terrain file is read straight from the world folder. A missing file leaves root
            // null. Read errors are logged as a warning and the removal still goes on without a
            // restore.
            try {
                java.nio.file.Path f = level.getServer().getWorldPath(LevelResource.ROOT)
                        .resolve("dornetor_donjons_terrain").resolve(dg.id + ".dat");
                if (java.nio.file.Files.exists(f))
                    root = net.minecraft.nbt.NbtIo.readCompressed(f, net.minecraft.nbt.NbtAccounter.unlimitedHeap());
            } catch (Exception ex) {
                org.slf4j.LoggerFactory.getLogger(NaturalDungeons.class)
                        .warn("[Donjons] #{} : relevé illisible ({})", dg.id, ex.toString());
            }
            // restoreTag returns how many blocks were put back, and that count becomes the
            // method's result.
            if (root != null) n = DungeonTerrain.restoreTag(level, root);
            /* Les items/XP laissés au sol. */
            purgeDrops(level, dg.bounds.inflatedBy(4));
        }
        // Runs even when bounds were null, so the record and its terrain file always go.
        forget(level.getServer(), dg.id);
        org.slf4j.LoggerFactory.getLogger(NaturalDungeons.class).info(
                "[Donjons] #{} retiré ({} blocs remis)", dg.id, n);
        return n;
    }

    /** Retire une porte verrouillée restée sur l'ancre. */
    private static void removeOldGate(ServerLevel level, Dungeon dg) {
        // Only the anchor cell is checked. A closed door is first opened through
        // LockDoorBlock.open, then replaced by air with flag 3, which notifies neighbours and
        // clients.
        BlockPos cell = dg.anchor;
        BlockState st = level.getBlockState(cell);
        if (st.is(FoxBlocks.LOCK_DOOR.get())) {
            if (!st.getValue(LockDoorBlock.OPEN)) LockDoorBlock.open(level, cell, st);
            level.setBlock(cell, Blocks.AIR.defaultBlockState(), 3);
        }
        dg.gate = null;
    }

    /* ==================== Coffres garnis ==================== */

    /** Complète les cases libres du coffre avec les items configurés pour ce donjon. */
    private static void fillCustom(Container chest, SurvieDungeons.Settings cfg, RandomSource rnd) {
        // Collects the empty slot indices first, so items already in the container are never
        // overwritten.
        List<Integer> free = new ArrayList<>();
        for (int i = 0; i < chest.getContainerSize(); i++)
            if (chest.getItem(i).isEmpty()) free.add(i);
        // The shuffle uses a java.util.Random seeded from rnd, so the slot order follows the
        // dungeon's seed instead of varying from run to run.
        Collections.shuffle(free, new Random(rnd.nextLong()));
        int k = 0;
        // Each configured entry fills at most one slot. The loop stops once every free slot is
        // used, so entries late in the list can be skipped.
        for (SurvieDungeons.LootEntry e : cfg.loot()) {
            if (k >= free.size()) break;
            // chance is a percentage. With chance 25, only draws of nextDouble × 100 below 25
            // pass, which is one draw in four.
            if (rnd.nextDouble() * 100 >= e.chance()) continue;
            net.minecraft.world.item.Item it = net.minecraft.core.registries.BuiltInRegistries.ITEM
                    .getOptional(net.minecraft.resources.ResourceLocation.tryParse(e.item())).orElse(null);
            // Ids that are not found in the item registry are skipped without using up a slot.
            if (it == null) continue;
            // Draws a count from min to max inclusive. For example, min 2 and max 5 gives 2 +
            // nextInt(4), so 2..5. When max is not above min, the count is exactly min.
            int n = e.min() + (e.max() > e.min() ? rnd.nextInt(e.max() - e.min() + 1) : 0);
            // The stack is capped at the item's default max stack size, so a configured 100 ender
            // pearls becomes 16.
            chest.setItem(free.get(k++), new net.minecraft.world.item.ItemStack(it, Math.min(n, it.getDefaultMaxStackSize())));
        }
        chest.setChanged();
    }

    /* ==================== Aperçu du butin ==================== */

    /** Un aperçu du butin d'un coffre pour ce thème. */
    public static List<net.minecraft.world.item.ItemStack> lootPreviewStacks(String theme) {
        // Not random: the same theme always gives the same preview list.
        List<net.minecraft.world.item.ItemStack> out = new ArrayList<>();
        out.add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.IRON_INGOT));
        out.add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.GOLD_INGOT));
        out.add(new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.EXPERIENCE_BOTTLE));
        List<CubeeEnchant> scrolls = CubeeEnchant.ACTIVE;
        // floorMod keeps the index non-negative even for negative hash codes. ACTIVE must not be
        // empty, because floorMod by zero throws.
        out.add(CubeeScrollItem.of(scrolls.get(Math.floorMod(theme.hashCode(), scrolls.size()))));
        out.add(new net.minecraft.world.item.ItemStack(FoxItems.MAGIC_FRAGMENT_T1.get()));
        // Each named theme maps to a gear class. Every other theme, including the catacomb and
        // crypt themes, falls back to clerc.
        String cls = switch (theme) {
            case "mine" -> "guerrier";
            case "fort" -> "paladin";
            case "temple" -> "mage_arcanes";
            case "arbre" -> "archer";
            case "crystal" -> "mage_givre";
            default -> "clerc"; // catacombes, crypt
        };
        EquipmentSlot slot = switch (theme) {
            case "mine" -> EquipmentSlot.LEGS;
            case "fort" -> EquipmentSlot.HEAD;
            case "crystal" -> EquipmentSlot.FEET;
            default -> EquipmentSlot.CHEST;
        };
        net.minecraft.world.item.ItemStack gear = Gear.make(cls, 1, 2, slot);
        // Index 2 holds the experience bottle. When Gear.make returns a non-empty stack, the gear
        // takes that slot instead.
        if (!gear.isEmpty()) out.set(2, gear);
        return out;
    }

    /** Les réglages personnalisés du thème par salle : la salle qui contient `c` fait
     *  foi, faute de quoi le réglage du thème. */
    static DungeonTheme.Settings madeSettings(ServerLevel level, Dungeon dg, BlockPos c) {
        // Returns null when the theme is unknown or has no extra block, and callers then keep the
        // default tables. Only the first room box containing c is consulted: the break stops the
        // search even when that room has no matching custom settings. In that case the theme-wide
        // settings apply.
        DungeonTheme th = DungeonTheme.get(level.getServer(), dg.theme);
        if (th == null || th.extra() == null) return null;
        for (DungeonMap.Room r : dg.map) {
            if (!r.box().isInside(c)) continue;
            for (DungeonTheme.RoomDef d : th.rooms())
                if (d.title().equals(r.title()) && d.cfg() != null) return d.cfg();
            break;
        }
        return th.extra().settings();
    }

    static net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> lootKey(String id,
            net.minecraft.resources.ResourceKey<net.minecraft.world.level.storage.loot.LootTable> def) {
        // An id that does not parse falls back to the given default table. A parseable id is
        // turned into a loot-table key without checking that the table exists.
        net.minecraft.resources.ResourceLocation rl = net.minecraft.resources.ResourceLocation.tryParse(id);
        return rl == null ? def
                : net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE, rl);
    }

    private static void fillChests(ServerLevel level, Dungeon dg) {
        // Seeded with seed + generation, so the same plan always gets the same chest choice and
        // contents. The reset path changes generation, and with it the draw.
        RandomSource rnd = RandomSource.create(dg.seed + dg.generation);
        int n = 0, decor = 0;
        dg.pois.clear();
        List<BlockPos> chests = new ArrayList<>();
        // Every block of every room box is scanned for a chest block entity, so the cost grows
        // with the dungeon's volume.
        for (BoundingBox b : dg.boxes)
            for (BlockPos c : BlockPos.betweenClosed(b.minX(), b.minY(), b.minZ(),
                    b.maxX(), b.maxY(), b.maxZ()))
                if (level.getBlockEntity(c) instanceof ChestBlockEntity) chests.add(c.immutable());
        /* Le trésor : le coffre le plus proche du centre d'une salle du trésor. */
        List<BoundingBox> treasure = new ArrayList<>();
        BlockPos fin = null;
        double best = Double.MAX_VALUE;
        // For each treasure room, the chest nearest the room's floor centre wins. best is shared
        // across rooms, so with several treasure rooms the chest closest to its own room's centre
        // overall becomes the final chest. The strict < keeps the first chest found on a tie.
        for (DungeonMap.Room r : dg.map) {
            if (!r.kind().equals("treasure")) continue;
            treasure.add(r.box());
            BlockPos ctr = new BlockPos((r.box().minX() + r.box().maxX()) / 2,
                    r.box().minY(), (r.box().minZ() + r.box().maxZ()) / 2);
            for (BlockPos c : chests)
                if (r.box().isInside(c) && c.distSqr(ctr) < best) {
                    best = c.distSqr(ctr);
                    fin = c;
                }
        }
        /* Salles « main » du thème : leurs coffres vanilla sont laissés tels quels,
         * leurs LootChest reçoivent le butin. */
        List<BoundingBox> handBoxes = new ArrayList<>();
        DungeonTheme hth = DungeonTheme.get(level.getServer(), dg.theme);
        if (hth != null && hth.extra() != null) {
            for (DungeonMap.Room r : dg.map)
                for (DungeonTheme.RoomDef d : hth.rooms())
                    if (d.hand() && d.title().equals(r.title())) handBoxes.add(r.box());
        }
        List<BlockPos> others = new ArrayList<>(), hand = new ArrayList<>();
        Set<BlockPos> built = new HashSet<>();        // adoptés : leur contenu reste celui du thème
        // Vanilla chests in hand rooms are adopted and never touched. Chests in treasure rooms go
        // to neither list but stay in chests and are handled as treasure below. LootChests in hand
        // rooms are always supplied, and everything else competes for the provision slots.
        for (BlockPos c : chests) {
            boolean inHand = handBoxes.stream().anyMatch(b -> b.isInside(c));
            boolean loot = level.getBlockState(c).is(FoxBlocks.LOOT_CHEST.get());
            if (inHand && !loot) { built.add(c); continue; }  // coffre du design, adopté
            if (treasure.stream().anyMatch(b -> b.isInside(c))) continue;
            (inHand ? hand : others).add(c);
        }
        // Adopted chests are dropped here so the fill loop never clears their theme contents.
        chests.removeAll(built);
        /* Coffres garnis : un tirage parmi les autres, au plus Butin.DONJON_PROVISIONS_MAX,
         * plus ceux des salles « main ». */
        Collections.shuffle(others, new Random(rnd.nextLong()));
        Set<BlockPos> supplied = new HashSet<>(others.subList(0,
                Math.min(others.size(), Math.max(0, Butin.DONJON_PROVISIONS_MAX))));
        supplied.addAll(hand);
        SurvieDungeons.Settings cfg = SurvieDungeons.settings(dg.id);
        // Loot tables are used when nothing custom is configured or when the mode is "add". In any
        // other mode with custom loot, ordinary chests get only the custom items.
        boolean tables = cfg.loot().isEmpty() || cfg.lootMode().equals("add");
        for (BlockPos c : chests) {
            if (!(level.getBlockEntity(c) instanceof ChestBlockEntity chest)) continue;
            // Every remaining chest is emptied first, so decor chests end up empty and supplied
            // chests hold only what setup provides.
            chest.clearContent();
            /* Coffre non retenu : coffre vanilla vide, pour le décor ; coffre retenu
             * (provisions, trésor, main) : LootChest garni. */
            BlockState old = level.getBlockState(c);
            // The chest's facing is kept when the block is swapped between vanilla chest and
            // LootChest. It defaults to NORTH only when the old state lacks the property.
            Direction face = old.hasProperty(ChestBlock.FACING)
                    ? old.getValue(ChestBlock.FACING) : Direction.NORTH;
            boolean inTreasure = treasure.stream().anyMatch(b -> b.isInside(c));
            // Chests that are neither treasure nor supplied become decor. A LootChest in that
            // position is turned back into a vanilla chest, which is left empty.
            if (!inTreasure && !supplied.contains(c)) {
                /* Un LootChest non retenu redevient un coffre vanilla. */
                if (old.is(FoxBlocks.LOOT_CHEST.get()))
                    level.setBlock(c, Blocks.CHEST.defaultBlockState()
                            .setValue(ChestBlock.FACING, face), 3);
                decor++;
                continue;
            }
            if (!old.is(FoxBlocks.LOOT_CHEST.get()))
                level.setBlock(c, FoxBlocks.LOOT_CHEST.get().defaultBlockState()
                        .setValue(ChestBlock.FACING, face), 3);
            // The custom items are rolled into a temporary 27-slot container, and setup receives
            // them as extra items.
            SimpleContainer extra = new SimpleContainer(27);
            if (!cfg.loot().isEmpty()) fillCustom(extra, cfg, rnd);
            if (level.getBlockEntity(c) instanceof LootChestBlockEntity lc) {
                boolean isFin = c.equals(fin);
                DungeonTheme.Settings mk = madeSettings(level, dg, c);
                var chestT = mk != null && !mk.chest().isEmpty()
                        ? lootKey(mk.chest(), Butin.DONJON_PROVISIONS) : Butin.DONJON_PROVISIONS;
                var epicT = mk != null && !mk.epic().isEmpty()
                        ? lootKey(mk.epic(), Butin.DONJON_EPIQUE) : Butin.DONJON_EPIQUE;
                // The final chest always gets the epic table, even in a mode where other chests
                // get no table. Room-specific custom tables override the provision and epic
                // defaults.
                lc.setup(isFin ? epicT : tables ? chestT : null, rnd.nextLong(), extra.getItems());
                /* Le style du coffre suit le thème. */
                lc.setStyle(dg.theme.equals("crypt") || dg.theme.equals("catacombes")
                        ? "crypte" : "default");
                if (isFin) lc.setFinal(true);
            }
            // A chest POI is recorded for every supplied chest, treasure included. Decor chests
            // get none.
            dg.pois.add(new DungeonMap.Poi("coffre", c));
            n++;
        }
        // One boss POI per boss room, at the centre of its floor. The previous POIs were cleared
        // at the start of this method.
        for (DungeonMap.Room r : dg.map) {
            if (r.kind().equals("boss")) dg.pois.add(new DungeonMap.Poi("boss",
                    new BlockPos((r.box().minX() + r.box().maxX()) / 2, r.box().minY(),
                            (r.box().minZ() + r.box().maxZ()) / 2)));
        }
        org.slf4j.LoggerFactory.getLogger(NaturalDungeons.class).info(
                "[Donjons] #{} : {} coffres garnis, {} de décor ({})", dg.id, n, decor, dg.theme);
    }

    /* ==================== Porte contextuelle salle d'entrée ==================== */

    private static void installGateUnused(ServerLevel level, Dungeon dg, DungeonAssembler.Plan plan) {
        BlockPos cell = plan.anchor();
        BlockState st = FoxBlocks.LOCK_DOOR.get().defaultBlockState()
                .setValue(LockDoorBlock.FACING, dg.facing)
                .setValue(LockDoorBlock.BOSS, true)
                .setValue(LockDoorBlock.OPEN, true);
        level.setBlock(cell, st, 3);
        if (level.getBlockEntity(cell) instanceof LockDoorBlockEntity be) {
            be.setUnlocked(true);
            be.setStyle("iron");
        }
        dg.gate = cell;
        if (!dg.state.equals("OPEN")) closeGate(level, dg);
    }

    /* ==================== Panneau ==================== */

    private static final String FONT = "foxdeathmod:wynxus";

    /** Pose (ou repose) le panneau de l'entrée : boutons d'admin si labels, puis l'état. */
    private static void installPanel(ServerLevel level, Dungeon dg) {
        // Old panel entities are discarded first, so reinstalling never stacks duplicate labels or
        // buttons. panelV is stamped so refreshEntrances stops reinstalling it.
        removePanel(level, dg);
        dg.panelV = PANEL_V;
        Direction right = dg.facing.getClockWise();
        // Buttons start 3 blocks to the right of the anchor, as seen facing outward, and 1 block
        // outside. They then run further right, one block apart.
        BlockPos base = dg.anchor.relative(right, 3).relative(dg.facing, 1);
        if (dg.labels) {
            String[][] buttons = {
                    {"ouvrir", "Ouvrir", "#8CD05A"},
                    {"fermer", "Fermer", "#E86A5A"},
                    {"reset", "Reset (nouvel intérieur)", "#F5BF7A"}};
            for (int i = 0; i < buttons.length; i++) {
                BlockPos at = base.relative(right, i);
                level.setBlock(at.below(), Blocks.POLISHED_BLACKSTONE.defaultBlockState(), 3);
                // The interaction tag follows the donjon_ctl_<id>_<action> form that click parses.
                // For dungeon 12, the first button is donjon_ctl_12_ouvrir.
                String tag = CTL_TAG + dg.id + "_" + buttons[i][0];
                Entity e = FailleInteract.spawnInteraction(level, at.getX() + 0.5, at.getY(), at.getZ() + 0.5,
                        0.9f, 1.0f, tag);
                // The extra panel tag lets removePanel and reset's first step recognise the button
                // as part of the panel.
                if (e != null) e.addTag("donjon_panel_" + dg.id);
                label(level, at.getX() + 0.5, at.getY() + 1.4, at.getZ() + 0.5,
                        "[{\"text\":\"" + buttons[i][1] + "\",\"color\":\"" + buttons[i][2] + "\"}]", dg.id, 0.8f);
            }
            label(level, base.getX() + 1.5, base.getY() + 2.6, base.getZ() + 0.5, statusText(dg), dg.id, 1.0f);
        } else {
            /* Sans boutons : les socles d'un ancien panneau redeviennent de l'herbe. */
            for (int i = 0; i < 3; i++) {
                BlockPos at = base.relative(right, i);
                if (level.getBlockState(at.below()).is(Blocks.POLISHED_BLACKSTONE) && level.getBlockState(at).isAir())
                    level.setBlock(at.below(), Blocks.GRASS_BLOCK.defaultBlockState(), 3);
            }
        }
        // The state sign above the entrance is placed whether or not admin buttons are shown.
        installStatusSign(level, dg);
    }

    /** Étendue de la salle d'entrée depuis l'ancre, du côté `side`. */
    private static int sideReach(Dungeon dg, Direction side) {
        if (dg.boxes.isEmpty()) return 6;
        BoundingBox e = dg.boxes.get(0);
        return switch (side) {
            case EAST -> e.maxX() - dg.anchor.getX();
            case WEST -> dg.anchor.getX() - e.minX();
            case SOUTH -> e.maxZ() - dg.anchor.getZ();
            default -> dg.anchor.getZ() - e.minZ();
        };
    }

    /** Choisit le sceau du donjon fermé : la porte (0) par défaut, le sol percé (1) si
     *  presque rien n'est couvert derrière la porte et qu'il y a des cases percées. */
    private static void computeSeal(ServerLevel level, Dungeon dg) {
        // Resets to the door seal before measuring, so a dungeon without rooms always ends with
        // sealKind 0 and an empty seal list.
        dg.seal.clear();
        dg.sealKind = 0;
        if (dg.boxes.isEmpty()) return;
        BoundingBox b = dg.boxes.get(0);
        // The plateau is the floor level one block below the anchor. Walkable cells sit at plateau
        // + 1.
        int plateau = dg.anchor.getY() - 1;
        /* Cases libres du plateau de la salle d'entrée : à ciel ouvert, et sol percé dessous. */
        int open = 0, total = 0;
        List<BlockPos> holes = new ArrayList<>();
        // Only the interior of the entrance room is sampled, skipping its outer ring of blocks.
        for (int x = b.minX() + 1; x < b.maxX(); x++)
            for (int z = b.minZ() + 1; z < b.maxZ(); z++) {
                BlockPos at = new BlockPos(x, plateau + 1, z);
                // Cells whose foot block renders solid do not count as free.
                if (level.getBlockState(at).isSolidRender(level, at)) continue;
                total++;
                boolean sky = true;
                // A free cell is open to the sky when no solid-render block sits between plateau +
                // 2 and one above the room's top. open and total only feed the log line.
                for (int y = plateau + 2; y <= b.maxY() + 1 && sky; y++)
                    if (level.getBlockState(new BlockPos(x, y, z)).isSolidRender(level, new BlockPos(x, y, z))) sky = false;
                if (sky) open++;
                BlockPos ground = at.below();
                BlockState gs = level.getBlockState(ground);
                // The ground under a free cell counts as a hole when it is neither solid-render
                // nor liquid. Those holes become the seal list when the hole seal is chosen.
                if (!gs.isSolidRender(level, ground) && !gs.liquid()) holes.add(ground.immutable());
            }
        /* Surface couverte atteignable depuis l'intérieur de la porte, au niveau de
         * l'ancre (au plus 400 cases). */
        int covered = 0;
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        HashSet<BlockPos> seen = new HashSet<>();
        // The flood starts one step behind the door, on the inner side, because facing points
        // outward.
        BlockPos start = dg.anchor.relative(dg.facing, -1);
        queue.add(start);
        seen.add(start);
        // The flood stops after 400 roofed cells, which bounds the work on large entrance rooms.
        while (!queue.isEmpty() && covered < 400) {
            BlockPos c = queue.poll();
            // A cell is skipped when it is outside the entrance room, not at the anchor's height,
            // or blocked at foot or head height.
            if (!b.isInside(c) || c.getY() != dg.anchor.getY()
                    || level.getBlockState(c).isSolidRender(level, c)
                    || level.getBlockState(c.above()).isSolidRender(level, c.above())) continue;
            /* Case à ciel ouvert : ni comptée ni propagée. */
            boolean sky = true;
            for (int y = c.getY() + 2; y <= b.maxY() + 1 && sky; y++) {
                BlockPos a = new BlockPos(c.getX(), y, c.getZ());
                if (level.getBlockState(a).isSolidRender(level, a)) sky = false;
            }
            // Cells open to the sky are neither counted nor expanded, so an open courtyard ends
            // the flood.
            if (sky) continue;
            covered++;
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos n = c.relative(d);
                // seen stops any cell from being queued twice.
                if (seen.add(n)) queue.add(n);
            }
        }
        // The hole seal is chosen when fewer than 8 roofed cells are reachable and at least one
        // hole exists. For example, 5 roofed cells and 12 holes give sealKind 1. 20 roofed cells,
        // or no holes, keep the door seal.
        if (covered < 8 && !holes.isEmpty()) {
            dg.sealKind = 1;
            dg.seal.addAll(holes);     // le sol percé sous les cases libres
        }
        org.slf4j.LoggerFactory.getLogger(NaturalDungeons.class).info(
                "[Donjons] #{} : sceau {} ("
                + "{} cases couvertes derrière la porte, {} cases percées, {}/{} à ciel ouvert)",
                dg.id, dg.sealKind == 1 ? "trou" : "porte", covered, holes.size(), open, total);
    }

    /** Ce bloc-là a-t-il un bloc solide au-dessus, dans le gabarit ? (critère du sceau) */
    private static boolean covered(ServerLevel level, BlockPos pos, int maxY) {
        // Scans from just above pos to one above maxY, inclusive. The tick's eject test uses it to
        // tell roofed cells from open ones.
        for (int y = pos.getY() + 1; y <= maxY + 1; y++) {
            BlockPos a = new BlockPos(pos.getX(), y, pos.getZ());
            if (level.getBlockState(a).isSolidRender(level, a)) return true;
        }
        return false;
    }

    /** Position le long de `facing` par rapport à l'ancre (négatif = derrière la porte). */
    private static int depthBehindDoor(Dungeon dg, BlockPos pos) {
        // Projects the offset from the anchor onto facing. For example, facing NORTH (step Z = -1)
        // with pos two blocks south of the anchor gives 2 × -1 = -2, a cell behind the door, on
        // the inside.
        return (pos.getX() - dg.anchor.getX()) * dg.facing.getStepX()
                + (pos.getZ() - dg.anchor.getZ()) * dg.facing.getStepZ();
    }

    /** Efface les items et orbes d'XP au sol dans la boîte (et 2 blocs autour). */
    private static void purgeDrops(ServerLevel level, BoundingBox box) {
        // A null box is ignored. The 2-block inflation comes on top of any inflation the caller
        // already applied, so remove's +4 clears drops within 6 blocks.
        if (box == null) return;
        int n = 0;
        for (Entity e : level.getEntities((Entity) null,
                net.minecraft.world.phys.AABB.of(box).inflate(2))) {
            if (e instanceof ItemEntity || e instanceof ExperienceOrb) { e.discard(); n++; }
        }
        if (n > 0) org.slf4j.LoggerFactory.getLogger(NaturalDungeons.class)
                .info("[Donjons] {} objets au sol supprimés", n);
    }

    /**
     * Stored in each dungeon as panelV. refreshEntrances reinstalls every loaded panel whose
     * stored version is lower.
     */
    private static final int PANEL_V = 6;

    /** L'état au-dessus de l'entrée : OUVERT/FERMÉ, et le délai de réouverture si fermé. */
    private static void installStatusSign(ServerLevel level, Dungeon dg) {
        // The sign floats one block outside the anchor. The title sits 4.4 blocks up, and the
        // timer line, shown only when closed, sits 3.55 up.
        BlockPos at = dg.anchor.relative(dg.facing, 1);
        boolean open = dg.state.equals("OPEN");
        String title = open ? "OUVERT" : "FERMÉ";
        String color = open ? "#8CD05A" : "#E86A5A";
        text(level, at.getX() + 0.5, at.getY() + 4.4, at.getZ() + 0.5,
                "{\"text\":\"" + title + "\",\"color\":\"" + color
                        + "\",\"font\":\"" + FONT + "\",\"insertion\":\"" + CONTOUR + "\"}",
                dg.id, 3.4f, 0, null);
        if (!open)
            text(level, at.getX() + 0.5, at.getY() + 3.55, at.getZ() + 0.5,
                    timerJson(dg), dg.id, 1.4f, 0, TIMER_TAG + dg.id);
    }

    /** La ligne blanche du panneau (en contour) : le délai avant réouverture. */
    private static String timerJson(Dungeon dg) {
        // Rebuilt from reopenText on every call, so the displayed delay is current each time the
        // panel is placed or refreshed.
        return "{\"text\":\"" + reopenText(dg) + "\",\"color\":\"#FFFFFF\",\"insertion\":\""
                + CONTOUR + "\"}";
    }

    private static final String TIMER_TAG = "donjon_timer_";
    public static final String CTL_TAG = "donjon_ctl_";
    public static final String CONTOUR = "dornetor:contour";

    /** Instant de réouverture prévu : le plus tôt entre la régénération post-boss et le
     *  délai de fermeture configuré (0 = inconnu). */
    public static long reopenAt(Dungeon dg) {
        // The two deadlines are combined by taking the earlier one. For example, closed at time T
        // with a 30-minute configured delay and resetAt at T + 40 min gives T + 30 min. With no
        // configured delay, or closedAt at 0, resetAt is returned as is, possibly 0.
        long a = dg.resetAt;
        SurvieDungeons.Settings cfg = SurvieDungeons.settings(dg.id);
        if (cfg.resetMinutes() > 0 && dg.closedAt > 0)
            a = a > 0 ? Math.min(a, dg.closedAt + cfg.resetMinutes() * 60_000L) : dg.closedAt + cfg.resetMinutes() * 60_000L;
        return a;
    }

    private static String reopenText(Dungeon dg) {
        long at = reopenAt(dg);
        if (at <= 0) return "Il rouvrira plus tard";
        // The remaining time is rounded up to whole minutes. For example, 7,530,000 ms left gives
        // (7,530,000 + 59,999) / 60,000 = 126 min, shown as "Rouvre dans 2 h 06". One minute or
        // less gives the "very soon" text.
        long left = at - System.currentTimeMillis();
        if (left <= 60_000L) return "Rouvre très bientôt";
        long min = (left + 59_999L) / 60_000L;
        return min >= 60 ? "Rouvre dans " + (min / 60) + " h " + String.format("%02d", min % 60)
                : "Rouvre dans " + min + " min";
    }

    /** Rafraîchit les panneaux des entrées chargées : repose un panneau d'ancienne
     *  version, met à jour le délai affiché des donjons fermés. */
    private static void refreshEntrances(MinecraftServer server, Data d) {
        for (Dungeon dg : d.dungeons.values()) {
            // Dungeons without bounds, or with a reset in progress, are skipped, so a panel is not
            // reinstalled while the staged rebuild is running.
            if (dg.bounds == null || RESETTING.containsKey(dg.id)) continue;
            ServerLevel level = levelOf(server, dg);
            /* Entrée non chargée : rien à faire. */
            if (!entitiesLoaded(level, dg.anchor, 12)) continue;
            /* Panneau d'une ancienne version : reposé. */
            if (dg.panelV < PANEL_V) { installPanel(level, dg); d.setDirty(); continue; }
            if (dg.state.equals("OPEN")) continue;   // ouvert : rien à rafraîchir
            String json = timerJson(dg);
            for (Entity e : level.getEntities((Entity) null, new net.minecraft.world.phys.AABB(dg.anchor).inflate(8),
                    en -> en.getTags().contains(TIMER_TAG + dg.id))) {
                // The timer entity is updated in place by saving it, replacing its "text" key and
                // loading the tag back. The entity keeps its identity instead of being respawned.
                CompoundTag nbt = e.saveWithoutId(new CompoundTag());
                nbt.putString("text", json);
                e.load(nbt);
            }
        }
    }

    /** Les entités des chunks à moins de `r` blocs de `c` sont-elles chargées ? */
    private static boolean entitiesLoaded(ServerLevel level, BlockPos c, int r) {
        // Walks every chunk overlapping the square of radius r. For example, x = 100 and r = 12
        // span blocks 88..112, which is chunks 5..7. The method returns false on the first chunk
        // whose entities are not loaded.
        for (int cx = (c.getX() - r) >> 4; cx <= (c.getX() + r) >> 4; cx++)
            for (int cz = (c.getZ() - r) >> 4; cz <= (c.getZ() + r) >> 4; cz++)
                if (!level.areEntitiesLoaded(net.minecraft.world.level.ChunkPos.asLong(cx, cz))) return false;
        return true;
    }

    private static void sealParticles(ServerLevel level, Dungeon dg) {
        /* Sceau percé : poussière rouge sur le sol percé et quelques flammes d'âme. */
        if (dg.sealKind == 1 && !dg.seal.isEmpty()) {
            DustParticleOptions dust = new DustParticleOptions(new org.joml.Vector3f(1f, 0.15f, 0.15f), 1.4f);
            net.minecraft.util.RandomSource r = level.random;
            // About 24 seal cells are sampled per call. For example, 100 seal cells give step 4
            // and a random start of 0..3, so about 25 particles. With 24 or fewer cells, step is 1
            // and every cell emits.
            int step = Math.max(1, dg.seal.size() / 24);
            for (int i = r.nextInt(step); i < dg.seal.size(); i += step) {
                BlockPos c = dg.seal.get(i);
                level.sendParticles(dust, c.getX() + r.nextDouble(), c.getY() + 1.05 + r.nextDouble() * 0.4,
                        c.getZ() + r.nextDouble(), 1, 0, 0, 0, 0);
            }
            // On average, one call in three adds a soul-fire flame over a random seal cell.
            if (r.nextInt(3) == 0) {
                BlockPos c = dg.seal.get(r.nextInt(dg.seal.size()));
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, c.getX() + 0.5, c.getY() + 1.1, c.getZ() + 0.5, 1, 0.3, 0.05, 0.3, 0.01);
            }
            return;
        }
        /* Sceau de porte : poussière rouge en travers de l'entrée. */
        Direction right = dg.facing.getClockWise();
        DustParticleOptions dust = new DustParticleOptions(new org.joml.Vector3f(1f, 0.15f, 0.15f), 1.6f);
        net.minecraft.util.RandomSource r = level.random;
        for (int i = 0; i < 6; i++) {
            double off = (r.nextDouble() - 0.5) * 4;
            double h = r.nextDouble() * 3.5;
            double x = dg.anchor.getX() + 0.5 + right.getStepX() * off;
            double z = dg.anchor.getZ() + 0.5 + right.getStepZ() * off;
            level.sendParticles(dust, x, dg.anchor.getY() + h, z, 1, 0, 0, 0, 0);
        }
        // On average, one call in four adds soul-fire flames at the anchor.
        if (r.nextInt(4) == 0)
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, dg.anchor.getX() + 0.5,
                    dg.anchor.getY() + 0.2, dg.anchor.getZ() + 0.5, 2, 0.8, 0.1, 0.8, 0.01);
    }

    private static String statusText(Dungeon dg) {
        // The panel's two-part JSON text: a grey header with id and theme, then a state line in
        // green when open and red when closed, with generation and room count.
        String s = dg.state.equals("OPEN") ? "Disponible — entre !"
                : "FERMÉ — ce donjon a été fait, il rouvrira plus tard";
        return "[{\"text\":\"Donjon #" + dg.id + " · " + dg.theme + "\\n\",\"color\":\"#E8E8E8\"},"
                + "{\"text\":\"" + s + " · génération " + dg.generation + " · "
                + dg.rooms + " salles\",\"color\":\"" + (dg.state.equals("OPEN") ? "#8CD05A" : "#E86A5A") + "\"}]";
    }

    /** Un label = un TextDisplay inerte (sans Interaction / scoreboard). */
    private static void label(ServerLevel level, double x, double y, double z, String json, int id, float scale) {
        // Unlike text, labels keep a fixed half-transparent black background and no shadow. The
        // entity is built from NBT and moved into place inside the loader callback. Nothing is
        // added when creation returns null.
        CompoundTag nbt = new CompoundTag();
        nbt.putString("id", "minecraft:text_display");
        nbt.putString("billboard", "center");
        nbt.putInt("background", 0x80000000);
        nbt.putString("text", json);
        ListTag tags = new ListTag();
        tags.add(net.minecraft.nbt.StringTag.valueOf("donjon_panel_" + id));
        tags.add(net.minecraft.nbt.StringTag.valueOf("elvania_test"));
        nbt.put("Tags", tags);
        nbt.put("transformation", transformation(scale));
        Entity e = EntityType.loadEntityRecursive(nbt, level, en -> {
            en.moveTo(x, y, z, 0, 0);
            return en;
        });
        if (e != null) level.addFreshEntity(e);
    }

    /** Un TextDisplay du panneau, avec ombre, fond choisi et un tag de plus au besoin. */
    private static void text(ServerLevel level, double x, double y, double z, String json,
                             int id, float scale, int background, String extraTag) {
        // Same construction as label, but with a shadow and a chosen background colour. The
        // optional extra tag is how the timer line becomes findable.
        CompoundTag nbt = new CompoundTag();
        nbt.putString("id", "minecraft:text_display");
        nbt.putString("billboard", "center");
        nbt.putInt("background", background);
        nbt.putBoolean("shadow", true);
        nbt.putString("text", json);
        ListTag tags = new ListTag();
        tags.add(net.minecraft.nbt.StringTag.valueOf("donjon_panel_" + id));
        tags.add(net.minecraft.nbt.StringTag.valueOf("elvania_test"));
        if (extraTag != null) tags.add(net.minecraft.nbt.StringTag.valueOf(extraTag));
        nbt.put("Tags", tags);
        nbt.put("transformation", transformation(scale));
        Entity e = EntityType.loadEntityRecursive(nbt, level, en -> {
            en.moveTo(x, y, z, 0, 0);
            return en;
        });
        if (e != null) level.addFreshEntity(e);
    }

    /**
     * Three equal floats, which gives the display a uniform scale on every axis.
     */
    private static ListTag listOf(float s) {
        ListTag l = new ListTag();
        l.add(FloatTag.valueOf(s));
        l.add(FloatTag.valueOf(s));
        l.add(FloatTag.valueOf(s));
        return l;
    }

    /**
     * Identity quaternions (0, 0, 0, 1) for both rotations and a zero translation, so only the
     * scale changes the display's look.
     */
    private static CompoundTag transformation(float s) {
        CompoundTag t = new CompoundTag();
        ListTag q = new ListTag();
        for (float v : new float[] {0, 0, 0, 1}) q.add(FloatTag.valueOf(v));
        ListTag q2 = new ListTag();
        for (float v : new float[] {0, 0, 0, 1}) q2.add(FloatTag.valueOf(v));
        ListTag tr = new ListTag();
        for (float v : new float[] {0, 0, 0}) tr.add(FloatTag.valueOf(v));
        t.put("left_rotation", q);
        t.put("right_rotation", q2);
        t.put("translation", tr);
        t.put("scale", listOf(s));
        return t;
    }

    /**
     * Discards every entity tagged donjon_panel_<id> within the bounds plus 12 blocks. That covers
     * labels, text displays and the button interactions tagged in installPanel.
     */
    private static void removePanel(ServerLevel level, Dungeon dg) {
        for (Entity e : level.getEntities((Entity) null, net.minecraft.world.phys.AABB.of(dg.bounds).inflate(12),
                en -> en.getTags().contains("donjon_panel_" + dg.id))) {
            e.discard();
        }
    }

    /* ==================== Porte + état + reset ==================== */

    public static void openGate(ServerLevel level, Dungeon dg) {
        // Does nothing without a gate or when the block there is no longer a lock door. Otherwise
        // the door is unlocked before it is opened.
        if (dg.gate == null) return;
        BlockState st = level.getBlockState(dg.gate);
        if (st.is(FoxBlocks.LOCK_DOOR.get())) {
            if (level.getBlockEntity(dg.gate) instanceof LockDoorBlockEntity be) be.setUnlocked(true);
            if (!st.getValue(LockDoorBlock.OPEN)) LockDoorBlock.open(level, dg.gate, st);
        }
    }

    public static void closeGate(ServerLevel level, Dungeon dg) {
        if (dg.gate == null) return;
        BlockState st = level.getBlockState(dg.gate);
        // Closes only a lock door that is currently open. The unlocked flag on its block entity is
        // left as it is.
        if (st.is(FoxBlocks.LOCK_DOOR.get()) && st.getValue(LockDoorBlock.OPEN)) {
            LockDoorBlock.close(level, dg.gate, st);
        }
    }

    /** Passe le donjon OPEN/CLOSED : porte, panneau et portails suivent. */
    public static void setState(ServerLevel level, Dungeon dg, String state) {
        // Switches to the dungeon's own dimension, so callers may pass any level.
        level = levelOf(level.getServer(), dg);
        // closedAt changes only on a real transition. Closing an already closed dungeon keeps the
        // original time, so the reopen countdown does not restart. Reopening sets it to 0.
        if (!state.equals(dg.state)) dg.closedAt = state.equals("CLOSED")
                ? System.currentTimeMillis() : 0;
        dg.state = state;
        SurvieDungeons.markDirty();
        if (state.equals("OPEN")) {
            openGate(level, dg);
        } else {
            closeGate(level, dg);
        }
        // The panel is rebuilt in both cases, so the sign and timer match the new state
        // immediately.
        installPanel(level, dg);
        data(level.getServer()).setDirty();
        /* Les portails qui montrent ce donjon. */
        WindowPortals.refreshAll(level.getServer());
    }

    /** Donjons en cours de reset → instant du début. */
    private static final Map<Integer, Long> RESETTING = new HashMap<>();

    /** Régénère le donjon par étapes : vide les entités, remet le terrain, puis pose un
     *  nouveau plan. Renvoie le nombre de salles (0 si refusé). */
    public static int reset(ServerLevel source, Dungeon dg) {
        // Refused, returning 0, when the dungeon's theme is no longer known.
        ServerLevel level = levelOf(source.getServer(), dg);
        DungeonTheme theme = DungeonTheme.get(level.getServer(), dg.theme);
        if (theme == null) return 0;
        /* Les événements du donjon sont effacés. */
        DungeonEvents.clear(level.getServer(), "d" + dg.id);

        // A second reset of the same id within 5 minutes of the last start returns 0. finishReset
        // removes the entry, which frees the next reset. The events cleared just above stay
        // cleared even when this guard refuses.
        Long since = RESETTING.get(dg.id);
        if (since != null && System.currentTimeMillis() - since < 5 * 60_000L) return 0;
        RESETTING.put(dg.id, System.currentTimeMillis());
        StagedWork.Job job = StagedWork.job("reset du donjon #" + dg.id + " (" + dg.theme + ")");
        // The bounds plus 16 blocks are preloaded before the first step runs, so entity sweeps and
        // terrain restore work on loaded chunks.
        if (dg.bounds != null) job.preload(level, dg.bounds.inflatedBy(16));
        /* Étape 1 : vider les entités (sauf joueurs et panneau) et remettre le terrain. */
        job.step(() -> {
            if (dg.bounds != null) {
                dg.keyMobs.clear();
                for (Entity e : level.getEntities((Entity) null, net.minecraft.world.phys.AABB.of(dg.bounds).inflate(2))) {
                    // Unlike remove, the panel is spared here, so the entrance keeps its buttons
                    // and sign during the rebuild.
                    if (e instanceof Player || e.getTags().contains("donjon_panel_" + dg.id)) continue;
                    e.discard();
                }
                for (Entity e : level.getEntities((Entity) null, net.minecraft.world.phys.AABB.of(dg.bounds).inflate(96))) {
                    // Only these four exact tags are discarded in the wide 96-block sweep. Other
                    // donjon_ tags on wandering entities survive a reset.
                    for (String t : e.getTags())
                        if (t.equals("donjon_mob_" + dg.id) || t.equals("donjon_boss_" + dg.id)
                                || t.equals("donjon_filon_" + dg.id) || t.equals("donjon_sceau_" + dg.id))
                            {
                            e.discard();
                            break;
                        }
                }
                /* Terrain : modèle de l'intro, sinon relevé sauvegardé, sinon générateur du monde. */
                if (!IntroReset.restoreFromTemplate(level, dg)
                        && !DungeonTerrain.restore(level, dg.id)) {
                    // Terrain is restored from the intro template first, then from the saved
                    // record, and only as a last resort from the world generator, over each room
                    // box or the whole bounds when there are no boxes.
                    DungeonTerrain.restoreFromGenerator(level, dg.boxes.isEmpty() ? java.util.List.of(dg.bounds) : dg.boxes, dg.bounds);
                }
                /* Les items et l'XP au sol. */
                purgeDrops(level, dg.bounds.inflatedBy(4));
            }
        });
        // The second step runs after the old interior has been restored, so the new layout reads
        // the restored terrain through opt.terrainOf.
        job.step(() -> {
            DungeonAssembler.Options opt = new DungeonAssembler.Options();
            SurvieDungeons.Settings cfg = SurvieDungeons.settings(dg.id);
            // A configured room count below 3 is ignored and the previous count is kept.
            if (cfg.rooms() >= 3) dg.rooms = cfg.rooms();
            opt.rooms = dg.rooms;
            // generation is incremented before use. For example, seed 42 at generation 1 lays out
            // with 42 + 1000 × 2 = 2042.
            opt.seed = dg.seed + 1000L * ++dg.generation;
            opt.groundY = dg.ground;
            opt.labels = dg.labels;
            opt.bossHighest = dg.theme.equals("arbre");
            // Dungeons in the intro dimension are never terrain-shaped, because they sit
            // underground.
            opt.shapeTerrain = !underground(dg);   // intro : jamais de terrassement sous terre
            opt.terrainOf(level);
            /* Le plan évite les autres donjons de la même dimension. */
            for (Dungeon o : all(level.getServer())) {
                if (o == dg || o.bounds == null || !inLevel(o, level)) continue;
                opt.avoid.add(o.bounds.inflatedBy(6));
            }
            DungeonAssembler.Plan plan = DungeonAssembler.layout(theme, dg.anchor, dg.facing, opt);
            /* Thème avec boss mais plan sans boss : jusqu'à 5 autres plans, le meilleur score gagne. */
            boolean wantBoss = theme.rooms().stream().anyMatch(r -> r.kind().equals("boss"));
            // When the theme defines a boss room but the plan has none, up to 5 more layouts are
            // tried. Each one bumps generation and its seed by 1000. The first plan with a boss
            // ends the loop, and otherwise the best-scoring plan is kept.
            for (int extra = 1; extra <= 5 && wantBoss && !DungeonAssembler.hasBoss(plan); extra++) {
                opt.seed = dg.seed + 1000L * ++dg.generation;
                DungeonAssembler.Plan alt = DungeonAssembler.layout(theme, dg.anchor, dg.facing, opt);
                if (DungeonAssembler.score(alt) > DungeonAssembler.score(plan)) plan = alt;
            }
            /* Relevé du terrain que le nouveau plan va toucher. */
            DungeonTerrain.save(level.getServer(), dg.id,
                    DungeonTerrain.capture(level, DungeonAssembler.touched(plan, opt)));
            // The terrain the new plan will touch was recorded just above, before building, so a
            // later reset or remove can restore it. The final copies feed the lambdas, and area
            // grows to cover the plan plus every touched box.
            DungeonAssembler.Plan planF = plan;
            DungeonAssembler.Options optF = opt;
            BoundingBox area = planF.bounds();
            for (BoundingBox b : DungeonAssembler.touched(planF, optF)) area = area.encapsulate(b);
            // The build runs as a nested staged job. finishReset is queued as its last step, so
            // records, chests and mobs are set only after every block is placed.
            StagedWork.job("pose du donjon #" + dg.id).preload(level, area.inflatedBy(4))
                    .steps(DungeonAssembler.buildSteps(level, planF, optF))
                    .step(() -> finishReset(level, dg, planF)).start();
        });
        job.start();
        // The count is read when this call returns, before the staged steps have necessarily
        // applied a new room count from the settings.
        return dg.rooms;
    }

    private static void finishReset(ServerLevel level, Dungeon dg, DungeonAssembler.Plan plan) {
        // Clearing RESETTING frees the 5-minute guard. Clearing GRACE drops every player grace
        // granted at the boss kill, so the reopened dungeon starts fresh.
        RESETTING.remove(dg.id);
        GRACE.remove(dg.id);
        DungeonAssembler.describe(plan);
        // The record is rebuilt from the new plan in the same order as register: bounds and boxes,
        // then map, then seal, so computeSeal and fillChests read the new layout.
        dg.bounds = plan.bounds();
        dg.boxes.clear();
        for (DungeonAssembler.Placed p : plan.rooms()) dg.boxes.add(p.box());
        dg.map.clear();
        dg.map.addAll(DungeonMap.fromPlan(plan, level));
        dg.placed.clear();
        computeSeal(level, dg);
        // The reset always reopens the dungeon. closedAt and resetAt go to 0 so neither reopen
        // path in the tick fires again.
        dg.state = "OPEN";
        dg.closedAt = 0;
        dg.resetAt = 0;   // le délai tiré vient d'être honoré
        SurvieDungeons.markDirty();
        removeOldGate(level, dg);
        // Drops are cleared again over the new bounds, catching items knocked loose while the
        // rooms were built.
        purgeDrops(level, dg.bounds);
        /* Événements du donjon réarmés pour le nouveau plan. */
        DungeonEvents.setup(level, "d" + dg.id, "donjon_mob_" + dg.id, plan, dg.seed * 31L + dg.generation, dg.lvlMax);
        DungeonEvents.maskMap(level.getServer(), "d" + dg.id, dg.map);
        fillChests(level, dg);
        DungeonMobs.populate(level, dg, plan.rooms());
        DungeonNodes.populate(level, dg, plan.rooms());
        installPanel(level, dg);
        data(level.getServer()).setDirty();
        WindowPortals.refreshAll(level.getServer());    // les portails qui montrent ce donjon
        level.playSound(null, dg.anchor, SoundEvents.ENDER_DRAGON_GROWL,
                SoundSource.BLOCKS, 0.6f, 0.6f);
    }

    /** Clic sur un bouton du panneau. */
    public static void click(ServerPlayer sp, String tag) {
        // Expects a tag of the form donjon_ctl_<id>_<action>. For example, donjon_ctl_12_reset
        // gives rest "12_reset", id 12 and action "reset". Tags without an underscore or with a
        // non-numeric id are ignored.
        String rest = tag.substring(CTL_TAG.length());   // "<id>_<action>"
        int us = rest.indexOf('_');
        if (us < 0) return;
        int id;
        try { id = Integer.parseInt(rest.substring(0, us)); } catch (NumberFormatException e) { return; }
        String action = rest.substring(us + 1);
        Dungeon dg = get(sp.server, id);
        if (dg == null) return;
        // Permission level 2 is required. An unknown dungeon id returns before this check,
        // silently, even for non-admins.
        if (!sp.hasPermissions(2)) {
            sp.displayClientMessage(net.minecraft.network.chat.Component.literal(
                    "Réservé aux administrateurs."), true);
            return;
        }
        ServerLevel level = sp.serverLevel();
        // The dungeon's own dimension is resolved inside setState and reset, so using the clicking
        // player's level here is enough. Unknown actions do nothing.
        switch (action) {
            case "ouvrir" -> {
                setState(level, dg, "OPEN");
                sp.displayClientMessage(net.minecraft.network.chat.Component.literal(
                        "Donjon #" + id + " ouvert."), true);
            }
            case "fermer" -> {
                setState(level, dg, "CLOSED");
                sp.displayClientMessage(net.minecraft.network.chat.Component.literal(
                        "Donjon #" + id + " fermé (fait)."), true);
            }
            case "reset" -> {
                // The time shown covers only scheduling the reset, since the rebuild runs later in
                // staged steps.
                long t0 = System.currentTimeMillis();
                int n = reset(level, dg);
                sp.displayClientMessage(net.minecraft.network.chat.Component.literal(
                        "Donjon #" + id + " régénéré : " + n + " salles ("
                                + (System.currentTimeMillis() - t0) + " ms), ouvert."), true);
            }
        }
    }

    /* ==================== Zone de protection ==================== */

    /** Le donjon dont l'emprise (bordure d'un bloc comprise) contient `pos`. */
    private static Dungeon dungeonAt(Level level, BlockPos pos) {
        // Returns the first dungeon in registration order whose bounds, grown by 1 block, contain
        // pos in the same dimension. It ignores the room boxes.
        for (Dungeon d : data(level.getServer()).dungeons.values())
            if (inLevel(d, level) && d.bounds != null && d.bounds.inflatedBy(1).isInside(pos)) return d;
        return null;
    }

    /** Le donjon dont une SALLE contient `pos`. */
    private static Dungeon roomAt(Level level, BlockPos pos) {
        // Narrower than dungeonAt: pos must also fall in a room box grown by 1. That keeps the
        // open ground between rooms, inside the overall bounds, unprotected.
        for (Dungeon d : data(level.getServer()).dungeons.values()) {
            if (!inLevel(d, level) || d.bounds == null || !d.bounds.inflatedBy(1).isInside(pos)) continue;
            if (d.boxes.isEmpty()) return d;   // sans salles enregistrées : l'emprise entière
            for (BoundingBox b : d.boxes)
                if (b.inflatedBy(1).isInside(pos)) return d;
        }
        return null;
    }

    /** `pos` est-il dans une salle d'un donjon ? */
    public static boolean inRooms(Level level, BlockPos pos) {
        // Levels without a server, such as client-side ones, always answer false.
        return level.getServer() != null && roomAt(level, pos) != null;
    }

    /** Un donjon souterrain (l'intro) : pas de terrassement. */
    public static boolean underground(Dungeon dg) {
        // Keyed on the intro dimension id. Such dungeons are never terrain-shaped during reset.
        return dg.dim != null && dg.dim.equals("foxdeathmod:intro");
    }

    /** `pos` est-il dans l'emprise d'un donjon ? */
    public static boolean inZone(Level level, BlockPos pos) {
        return level.getServer() != null && dungeonAt(level, pos) != null;
    }

    /** Blocs posés par les joueurs dans la faille : seuls ceux-là peuvent être cassés
     *  (le reste est la ruine, figée). Même règle qu'un donjon : tes blocs, tes miettes. */
    private static final Set<Long> faillePlaced = new HashSet<>();

    /**
     * Pistons, TNT and respawn anchors are refused inside protected zones. onPlace checks the
     * placed block's type against this set.
     */
    private static final Set<Block> FORBIDDEN_PLACE = Set.of(Blocks.PISTON, Blocks.STICKY_PISTON,
            Blocks.TNT, Blocks.RESPAWN_ANCHOR);

    /** Joueur en créa/spectateur, ou hors salle d'un donjon : aucune contrainte. */
    private static boolean inProtectedZone(Player p, BlockPos pos) {
        // Creative and spectator players, and non-server players, are never restricted. In the
        // faille dimension every position is protected. Elsewhere only positions inside a dungeon
        // room are.
        if (!(p instanceof ServerPlayer sp) || sp.isCreative() || sp.isSpectator()) return false;
        if (sp.level().dimension().equals(FailleManager.DIM)) return true;   // toute la faille est protégée
        return roomAt(sp.level(), pos) != null;
    }

    private static boolean isPlaced(ServerPlayer sp, BlockPos pos) {
        // In the faille, ownership comes from faillePlaced. Elsewhere it comes from the placed set
        // of the dungeon room that holds the position.
        if (sp.level().dimension().equals(FailleManager.DIM)) return faillePlaced.contains(pos.asLong());
        Dungeon d = roomAt(sp.level(), pos);
        return d != null && d.placed.contains(pos.asLong());
    }

    /** Casser : interdit à part tes propres blocs et quelques blocs légers. */
    public static void onBreak(net.neoforged.neoforge.event.level.BlockEvent.BreakEvent e) {
        // The checks run from most to least specific: the player's own block, then a break allowed
        // by an event, then free blocks, then soft blocks and dart plates. Only a block that
        // passes none of them is refused.
        if (!(e.getPlayer() instanceof ServerPlayer sp)) return;
        if (!inProtectedZone(sp, e.getPos())) return;
        BlockPos pos = e.getPos();
        if (isPlaced(sp, pos)) {
            // Breaking your own block forgets it, so a block placed later at the same spot is
            // tracked afresh.
            if (sp.level().dimension().equals(FailleManager.DIM)) { faillePlaced.remove(pos.asLong()); data(sp.server).setDirty(); }
            else {
                Dungeon d = roomAt(sp.level(), pos);
                if (d != null) {
                    d.placed.remove(pos.asLong());
                    // The dungeon record changed, so the saved data is marked dirty.
                    data(sp.server).setDirty();
                }
            }
            return;   // ton bloc : laisse faire
        }
        if (DungeonEvents.mayBreak(sp, pos)) return;   // casse autorisée par un événement
        /* Échelles, lianes, toiles, torches : cassables librement. */
        if (FREE_BREAK.contains(e.getState().getBlock())) return;
        /* Plantes, herbe, fleurs, eau : des miettes, pas des murs. */
        if (e.getState().is(net.minecraft.tags.BlockTags.FLOWERS)
                || e.getState().is(net.minecraft.tags.BlockTags.SAPLINGS)
                || e.getState().canBeReplaced()
                || e.getState().is(Blocks.BROWN_MUSHROOM)
                || e.getState().is(Blocks.RED_MUSHROOM)) return;
        /* Les plaques à fléchettes se cassent aussi. */
        if (e.getState().is(FoxBlocks.DART_PLATE.get())) return;
        // Cancelling keeps the block in place. The message goes to the action bar.
        e.setCanceled(true);
        sp.displayClientMessage(Component.literal(
                "Les murs de ce donjon ne cèdent pas : seuls tes propres blocs se cassent."), true);
    }

    /** Blocs cassables librement dans une zone protégée. */
    private static final Set<Block> FREE_BREAK = Set.of(Blocks.LADDER, Blocks.VINE,
            Blocks.COBWEB, Blocks.TORCH, Blocks.WALL_TORCH, Blocks.SOUL_TORCH,
            Blocks.SOUL_WALL_TORCH, Blocks.GLOW_LICHEN, Blocks.CAVE_VINES,
            Blocks.CAVE_VINES_PLANT);

    /** Poser : pistons et explosifs interdits ; le reste est mémorisé comme bloc du joueur. */
    public static void onPlace(net.neoforged.neoforge.event.level.BlockEvent.EntityPlaceEvent e) {
        // Forbidden blocks are refused outright. Any other block placed inside the zone is
        // remembered as the player's, which lets them break it later and lets explosions remove
        // it.
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        if (!inProtectedZone(sp, e.getPos())) return;
        if (FORBIDDEN_PLACE.contains(e.getPlacedBlock().getBlock())) {
            e.setCanceled(true);
            sp.displayClientMessage(Component.literal(
                    "Pas de pistons ni d'explosifs dans un donjon."), true);
            return;
        }
        // A position is recorded once. Placing again on a recorded spot leaves the set unchanged.
        if (sp.level().dimension().equals(FailleManager.DIM)) { faillePlaced.add(e.getPos().asLong()); data(sp.server).setDirty(); }
        else {
            Dungeon d = roomAt(sp.level(), e.getPos());
            if (d != null) {
                // The position is stored as a packed long, matching the checks in isPlaced and
                // onExplosion.
                d.placed.add(e.getPos().asLong());
                data(sp.server).setDirty();
            }
        }
    }

    /** Les explosions ne creusent que TES blocs posés ; murs et sol survivent. */
    public static void onExplosion(net.neoforged.neoforge.event.level.ExplosionEvent.Detonate e) {
        // Applies to any explosion, whoever caused it. In the faille, every position not placed by
        // a player is spared. Elsewhere, only room positions not placed by a player are spared,
        // and blocks outside rooms are destroyed as usual.
        if (!(e.getLevel() instanceof ServerLevel level)) return;
        boolean faille = level.dimension().equals(FailleManager.DIM);
        e.getAffectedBlocks().removeIf(pos -> {
            if (faille) return !faillePlaced.contains(pos.asLong());
            Dungeon d = roomAt(level, pos);
            return d != null && !d.placed.contains(pos.asLong());
        });
    }

    /** Pistons bloqués dans la faille et jusqu'à 14 blocs autour d'un donjon. */
    public static void onPiston(net.neoforged.neoforge.event.level.PistonEvent.Pre e) {
        if (!(e.getLevel() instanceof ServerLevel level)) return;
        // Every piston in the faille is cancelled. Elsewhere, a piston within 14 blocks of any
        // dungeon's bounds in the same dimension is cancelled, checking each dungeon in turn.
        if (level.dimension().equals(FailleManager.DIM)) { e.setCanceled(true); return; }
        for (Dungeon d : data(level.getServer()).dungeons.values()) {
            if (!inLevel(d, level) || d.bounds == null) continue;
            if (d.bounds.inflatedBy(14).isInside(e.getPos())) {
                e.setCanceled(true);
                return;
            }
        }
    }

    /** Délai aléatoire de régénération après le boss (ms) : 20 min à 1 h. */
    public static long RESET_MIN_MS = 20 * 60_000L, RESET_MAX_MS = 60 * 60_000L;

    /** Le boss tombe : la régénération est planifiée (faite quand le donjon est vide)
     *  et le donjon ferme. */
    public static void onBossKilled(MinecraftServer server, int id) {
        // Unknown ids are ignored.
        Dungeon dg = get(server, id);
        if (dg == null) return;
        SurvieDungeons.Settings cfg = SurvieDungeons.settings(dg.id);
        // Only the first kill schedules a reset. Later kills keep the existing time. The
        // configured delay is used when set. Otherwise the delay is drawn between the two bounds,
        // for example a draw of 0.5 gives 20 + 0.5 × 40 = 40 minutes.
        if (dg.resetAt <= 0) {
            long delay = cfg.resetMinutes() > 0 ? cfg.resetMinutes() * 60_000L
                    : RESET_MIN_MS + (long) (server.overworld().random.nextDouble()
                        * (RESET_MAX_MS - RESET_MIN_MS));
            dg.resetAt = System.currentTimeMillis() + delay;
            data(server).setDirty();
            org.slf4j.LoggerFactory.getLogger(NaturalDungeons.class).info(
                    "[Donjons] #{} : boss tomb\u00e9, r\u00e9g\u00e9n\u00e9ration dans {} min (quand il sera vide)",
                    dg.id, delay / 60_000L);
        }
        // Only an open dungeon outside the intro dimension closes. The intro's dungeon stays open
        // after its boss.
        if (dg.state.equals("OPEN") && !dg.dim.equals("foxdeathmod:intro")) {   // l'intro reste ouverte
            ServerLevel lv = levelOf(server, dg);
            /* Grâce de 15 min pour ceux qui sont dans la zone : pas d'éjection d'ici là. */
            long until = System.currentTimeMillis() + 15 * 60_000L;
            Map<UUID, Long> gr = GRACE.computeIfAbsent(dg.id, k -> new HashMap<>());
            // Every player within the bounds plus 8 blocks at the moment of the kill gets 15
            // minutes during which the eject loop leaves them alone.
            if (dg.bounds != null)
                for (net.minecraft.server.level.ServerPlayer sp : lv.players())
                    if (dg.bounds.inflatedBy(8).isInside(sp.blockPosition()))
                        gr.put(sp.getUUID(), until);
            // setState stamps closedAt with the current time, which starts the configured reopen
            // countdown alongside resetAt.
            setState(lv, dg, "CLOSED");
        }
    }

    /** Donjon → (joueur → fin de sa grâce). */
    private static final Map<Integer, Map<java.util.UUID, Long>> GRACE = new HashMap<>();
    private static final long GRACE_MS = 15 * 60_000L;

    /** Un joueur (hors spectateur) est-il dans la zone du donjon ? */
    private static boolean someoneInside(MinecraftServer server, Dungeon dg) {
        // Spectators never count, but creative players do. The test uses the bounds grown by 2
        // blocks. A dungeon without bounds never counts as occupied.
        if (dg.bounds == null) return false;
        for (net.minecraft.server.level.ServerPlayer sp : levelOf(server, dg).players())
            if (!sp.isSpectator() && dg.bounds.inflatedBy(2).isInside(sp.blockPosition())) return true;
        return false;
    }

    /** Pose le talus autour de l'entrée par étapes ; `done` reçoit le nombre de blocs
     *  (0 sans salle d'entrée). Le talus est ajouté au relevé de terrain s'il existe. */
    public static void blendLater(ServerLevel source, Dungeon dg, java.util.function.IntConsumer done) {
        // Resolved to the dungeon's own dimension. Without rooms, done is called at once with 0
        // and no job starts.
        ServerLevel level = levelOf(source.getServer(), dg);
        if (dg.boxes.isEmpty()) { done.accept(0); return; }
        BoundingBox e = dg.boxes.get(0);
        int plateau = dg.anchor.getY() - 1;
        BoundingBox area = DungeonAssembler.blendArea(e, plateau);
        StagedWork.job("talus du donjon #" + dg.id).preload(level, area).step(() -> {
            // The area's current blocks are appended to the terrain record before blending, so a
            // later restore also puts the slope back. Nothing is recorded when the dungeon has no
            // terrain record.
            if (DungeonTerrain.has(level.getServer(), dg.id))
                DungeonTerrain.append(level.getServer(), dg.id, DungeonTerrain.capture(level, java.util.List.of(area)));
            int n = DungeonAssembler.blendEntrance(level, e, plateau, dg.boxes, dg.seed);
            // Blending can cover the old panel's bases, so the panel is rebuilt after the slope is
            // placed.
            installPanel(level, dg);                 // repose le panneau
            data(level.getServer()).setDirty();
            org.slf4j.LoggerFactory.getLogger(NaturalDungeons.class).info(
                    "[Donjons] #{} : talus de l'entrée, {} blocs", dg.id, n);
            done.accept(n);
        }).start();
    }

    /** Tick serveur : mobs, panneaux, régénérations dues et éjection des donjons fermés. */
    public static void onServerTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post e) {
        // All work runs on every 10th server tick. Objectives run every 20th, and panel refresh
        // and reset checks run every 600th, which is every 30 s at 20 ticks per second.
        MinecraftServer server = e.getServer();
        if (server.getTickCount() % 10 != 0) return;
        DungeonMapTracker.tick(server);
        DungeonEntryCard.tick(server);
        if (server.getTickCount() % 20 == 0) DungeonObjective.tick(server);
        /* Les mobs de chaque donjon. */
        Data d0 = data(server);
        // Mob ticking runs for every dungeon, whatever its state.
        for (Dungeon bdg : d0.dungeons.values()) DungeonMobs.tick(levelOf(server, bdg), bdg);
        /* Toutes les 30 s : panneaux des entrées et régénérations dues. */
        if (server.getTickCount() % 600 == 0) {
            long now = System.currentTimeMillis();
            Data d = data(server);
            refreshEntrances(server, d);
            for (Dungeon dg : new ArrayList<>(d.dungeons.values())) {
                /* Après le boss : délai passé et personne dedans. */
                if (dg.resetAt > 0 && now >= dg.resetAt && dg.bounds != null && !someoneInside(server, dg)) {
                    org.slf4j.LoggerFactory.getLogger(NaturalDungeons.class).info(
                            "[Donjons] #{} : vide après son boss, régénération", dg.id);
                    reset(levelOf(server, dg), dg);
                }
            }
            /* Fermé depuis le délai configuré, personne dedans : régénération et réouverture. */
            for (Dungeon dg : new ArrayList<>(d.dungeons.values())) {
                SurvieDungeons.Settings cfg = SurvieDungeons.settings(dg.id);
                // A closed dungeon with a configured delay resets once that delay has passed since
                // closedAt and nobody is inside. For example, closed at 12:00 with 30 minutes
                // configured, the first check after 12:30 starts the reset.
                if (!dg.state.equals("CLOSED") || cfg.resetMinutes() <= 0 || dg.closedAt <= 0
                        || now - dg.closedAt < cfg.resetMinutes() * 60_000L) continue;
                if (someoneInside(server, dg)) continue;
                org.slf4j.LoggerFactory.getLogger(NaturalDungeons.class).info(
                        "[Donjons] #{} : délai de {} min écoulé, régénération et réouverture", dg.id, cfg.resetMinutes());
                reset(levelOf(server, dg), dg);
            }
        }
        /* Donjons fermés : particules du sceau et éjection des joueurs entrés. */
        for (Dungeon dg : d0.dungeons.values()) {
            // Only closed dungeons with recorded rooms are sealed and patrolled.
            if (!dg.state.equals("CLOSED") || dg.boxes.isEmpty()) continue;
            ServerLevel level = levelOf(server, dg);
            int plateau = dg.anchor.getY() - 1;
            /* Particules seulement si l'entrée est chargée. */
            if (level.hasChunkAt(dg.anchor)) sealParticles(level, dg);
            Map<java.util.UUID, Long> grace = GRACE.get(dg.id);
            long nowMs = System.currentTimeMillis();
            for (net.minecraft.server.level.ServerPlayer sp : level.players()) {
                if (sp.isCreative() || sp.isSpectator()) continue;
                if (grace != null) {
                    Long until = grace.get(sp.getUUID());
                    // A grace entry still in the future skips the player. Expired entries stay in
                    // the map but no longer protect anyone.
                    if (until != null && until > nowMs) continue;   // grâce en cours
                }
                BlockPos pos = sp.blockPosition();
                // Players outside the bounds grown by 1 block are left alone, so the test below
                // only runs for nearby players.
                if (dg.bounds == null || !dg.bounds.inflatedBy(1).isInside(pos)) continue;
                /* Dedans : dans une salle au-delà de l'entrée ; dans la salle d'entrée,
                 * seulement sous le plateau ou derrière la porte sous un toit. */
                boolean inside = false;
                // Any room beyond the entrance counts as inside. In the entrance room, only
                // positions at or below the plateau count, or, with the door seal, cells at least
                // one step behind the door under a roof. The open threshold in front of the door
                // stays passable.
                for (int i = 0; i < dg.boxes.size(); i++) {
                    if (!dg.boxes.get(i).isInside(pos)) continue;
                    if (i == 0) {
                        boolean below = pos.getY() <= plateau;
                        boolean behind = dg.sealKind == 0 && depthBehindDoor(dg, pos) <= -1
                                && covered(level, pos, dg.boxes.get(0).maxY());
                        if (!below && !behind) continue;   // seuil ouvert : passe !
                    }
                    inside = true;
                    break;
                }
                if (!inside) continue;
                /* Éjection devant l'entrée, sur la première case d'air. */
                BlockPos out = dg.anchor.relative(dg.facing, 4);
                int y = plateau + 1;
                while (!level.getBlockState(new BlockPos(out.getX(), y, out.getZ())).isAir()
                        && y < plateau + 20) y++;
                sp.teleportTo(level, out.getX() + 0.5, y, out.getZ() + 0.5,
                        java.util.Set.of(), dg.facing.toYRot(), 0);
                sp.displayClientMessage(Component.literal(
                        "Ce donjon a déjà été fait : il est fermé pour le moment."), true);
                sp.playNotifySound(SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 1f, 0.6f);
            }
        }
    }
}
