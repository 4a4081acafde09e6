/*
 * Plants one-shot dungeon events into an assembled plan and then runs them during play. setup()
 * draws candidates from the plan's hand-made rooms, places the blocks they need and stores one Ev
 * per event in a SavedData kept on the overworld. The in-memory index AT maps positions to events
 * for the click, break and tick handlers, and changed() rebuilds it after every mutation.
 * Fragile-wall collapses call reveal(), which unlocks the "secret" entries that maskMap and
 * hiddenAt use to hide map columns. A separate camp tracker remembers which open dungeon a player
 * died in and respawns them at its entrance.
 */
package com.dornetor.mod.dungeon;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.dungeon.atelier.Projets;
import com.dornetor.mod.entity.MimiqueEntity;
import com.dornetor.mod.entity.MobScaling;
import com.dornetor.mod.faille.DartBlocks;
import com.dornetor.mod.faille.TrapDamage;
import com.dornetor.mod.loot.Butin;
import com.dornetor.mod.loot.LootChestBlockEntity;
import com.dornetor.mod.server.survie.SurvieJobs;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntPredicate;
import java.util.function.ToIntFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.FaceAttachedHorizontalDirectionalBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Événements de donjon. Chaque donjon tire quelques-uns de ces événements,
 * posés à des places valides de son plan (salles faites à la main) :
 *
 *  • mur fragile   — un mur à casser (4-12 coups selon la taille) ; la
 *                    salle cachée derrière n'apparaît sur la carte qu'une
 *                    fois le mur tombé ;
 *  • interrupteur  — actionné, déclenche UN résultat au hasard (passage
 *                    qui s'ouvre, gardien caché, ou coffre apparu) ;
 *  • piège         — dalle qui tire des flèches ou lâche un nuage de poison ;
 *  • arène         — portes barrées + 3 vagues (coffre à la fin) ;
 *  • mimique       — un coffre qui devient monstre à l'interaction ;
 *  • cache         — une dalle qui sonne creux, à fouiller à la pelle.
 *
 * Tirage : voulus = salles / « ev_par » (défaut 6), répartis en rond entre
 * les types posables.
 *
 * L'état (à faire / déclenché…) vit dans un SavedData de l'overworld :
 * chaque chose ne se passe qu'une fois, y compris après redémarrage.
 */
@EventBusSubscriber(modid = "foxdeathmod")
public final class DungeonEvents {

    /**
     * All members are static; the class only groups event-bus handlers and their helpers.
     */
    private DungeonEvents() {}

    /** Un événement planifié/exécuté. */
    static final class Ev {
        /**
         * One mutable record serves every event type, and each type reuses the generic fields its
         * own way. Strings start empty rather than null so that save() can write them all without
         * checks.
         */
        String owner = "", type = "", dim = "", table = "", mobs = "", tag = "", style = "default";
        BlockPos pos = BlockPos.ZERO;          // ancrage de l'événement
        /**
         * May stay null. save() writes it only when present, and isArena, maskMap, hiddenAt, tell
         * and arena all check for null before using it.
         */
        BoundingBox box;
        List<BlockPos> cells = new ArrayList<>(); // mur : les blocs à casser ; arène : les portes
        List<BlockPos> extra = new ArrayList<>(); // interrupteur : places d'apparition ; secret : bas des colonnes
        List<BlockPos> closed = new ArrayList<>();// arène : cellules barrées ; secret : haut des colonnes
        int lvl = 1;
        /**
         * Only 0 counts as pending. Every handler tests state == 0 before acting, and state is
         * saved, so each event fires once, including across restarts.
         */
        int state;                             // 0 à faire · 1 fait · 3 arène faite
        /**
         * For a secret-door wall, wave holds the size of the opening alone, so the hit threshold
         * in onLeftClick ignores the back-wall cells appended after it.
         */
        int hits, wave, effect;                // mur : coups reçus · arène : vague · piège : 0 flèches 1 gaz
        /**
         * Game time of the last trap shot or last arena presence. save() does not write it, so it
         * reads 0 after loading.
         */
        long t;
        /**
         * UUIDs of the current arena wave's mobs. arena() prunes the dead ones, and discardSpawned
         * removes the rest.
         */
        List<UUID> spawned = new ArrayList<>();

        /**
         * Flattens the event into NBT. Positions are packed with BlockPos.asLong into long arrays,
         * which load() unpacks in the same order.
         */
        CompoundTag save() {
            CompoundTag c = new CompoundTag();
            c.putString("owner", owner);
            c.putString("type", type);
            c.putString("dim", dim);
            c.putString("table", table);
            c.putString("mobs", mobs);
            c.putString("tag", tag);
            c.putString("style", style);
            c.putLong("pos", pos.asLong());
            // Six ints: min x, y, z, then max x, y, z. load() rebuilds the box from them by
            // position.
            if (box != null) c.putIntArray("box", new int[]{box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()});
            c.putLongArray("cells", cells.stream().mapToLong(BlockPos::asLong).toArray());
            c.putLongArray("extra", extra.stream().mapToLong(BlockPos::asLong).toArray());
            c.putLongArray("closed", closed.stream().mapToLong(BlockPos::asLong).toArray());
            c.putInt("lvl", lvl);
            c.putInt("state", state);
            c.putInt("hits", hits);
            c.putInt("wave", wave);
            c.putInt("effect", effect);
            ListTag sp = new ListTag();
            // Each UUID becomes an int-array tag, which is why load() reads this list with tag
            // type 11.
            for (UUID u : spawned) sp.add(NbtUtils.createUUID(u));
            c.put("spawned", sp);
            return c;
        }

        /**
         * Inverse of save(). A missing key reads as the NBT default (empty string, 0 or an empty
         * array), so an entry without "hits" simply starts at zero hits.
         */
        static Ev load(CompoundTag c) {
            Ev e = new Ev();
            e.owner = c.getString("owner");
            e.type = c.getString("type");
            e.dim = c.getString("dim");
            e.table = c.getString("table");
            e.mobs = c.getString("mobs");
            e.tag = c.getString("tag");
            // Entries written without a style get "default" instead of the empty string getString
            // returns.
            e.style = c.contains("style") ? c.getString("style") : "default";
            e.pos = BlockPos.of(c.getLong("pos"));
            if (c.contains("box")) {
                int[] b = c.getIntArray("box");
                e.box = new BoundingBox(b[0], b[1], b[2], b[3], b[4], b[5]);
            }
            for (long l : c.getLongArray("cells")) e.cells.add(BlockPos.of(l));
            for (long l : c.getLongArray("extra")) e.extra.add(BlockPos.of(l));
            for (long l : c.getLongArray("closed")) e.closed.add(BlockPos.of(l));
            e.lvl = c.getInt("lvl");
            e.state = c.getInt("state");
            e.hits = c.getInt("hits");
            e.wave = c.getInt("wave");
            e.effect = c.getInt("effect");
            // 11 is the NBT id for int arrays, the form NbtUtils.createUUID produces.
            for (Tag t : c.getList("spawned", 11)) e.spawned.add(NbtUtils.loadUUID(t));
            return e;
        }
    }

    /**
     * Holds the events of every dungeon and every dimension in a single list. The tick loop walks
     * the whole list, and clear() filters it by owner.
     */
    static final class Data extends SavedData {
        final List<Ev> list = new ArrayList<>();

        /**
         * Reads the "ev" list with tag type 10 (compound) and rebuilds each entry through Ev.load.
         */
        static Data load(CompoundTag t, HolderLookup.Provider p) {
            Data d = new Data();
            for (Tag x : t.getList("ev", 10)) d.list.add(Ev.load((CompoundTag) x));
            return d;
        }

        @Override
        public CompoundTag save(CompoundTag t, HolderLookup.Provider p) {
            ListTag l = new ListTag();
            for (Ev e : list) l.add(e.save());
            t.put("ev", l);
            return t;
        }
    }

    /**
     * Always taken from the overworld's storage, whatever dimension an event lives in.
     * computeIfAbsent creates an empty Data on first use, and no data-fix type is passed.
     */
    private static Data data(MinecraftServer s) {
        return s.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Data::new, Data::load, null), "dornetor_donjon_evenements");
    }

    /** Index dim → (cellule → événement) : les clics ne fouillent rien. */
    private static final Map<String, Map<Long, Ev>> AT = new HashMap<>();
    /**
     * False until the first lookup. onStarted resets it, so the first click after a restart
     * rebuilds the index from the saved list.
     */
    private static boolean indexed;

    /**
     * Walls register every cell, so hitting any block of the wall finds the event. Switches,
     * mimics, caches and trap plates register only their anchor. If two entries claim one cell,
     * the later one in the list wins.
     */
    private static void reindex(MinecraftServer s) {
        AT.clear();
        for (Ev e : data(s).list) {
            Map<Long, Ev> m = AT.computeIfAbsent(e.dim, k -> new HashMap<>());
            if (e.type.equals("mur")) {
                for (BlockPos c : e.cells) m.put(c.asLong(), e);
            } else if (!e.type.equals("arene") && !e.type.equals("secret")) {
                m.put(e.pos.asLong(), e);
            }
            // arène/secret : repérés par leur boîte, pas par l'index
        }
        indexed = true;
    }

    /**
     * Builds the index lazily, then returns null when the dimension has no entries or nothing is
     * anchored at that cell. The event returned may already be spent, so callers check state.
     */
    private static Ev at(ServerLevel lv, BlockPos p) {
        if (!indexed) reindex(lv.getServer());
        Map<Long, Ev> m = AT.get(lv.dimension().location().toString());
        return m == null ? null : m.get(p.asLong());
    }

    /**
     * Every mutation path ends here. It flags the data for saving and rebuilds the index at once,
     * so entries removed by clear() or the tick loop stop answering clicks immediately.
     */
    private static void changed(MinecraftServer s) {
        data(s).setDirty();
        reindex(s);
    }

    /** Réglages du projet lié au thème (null s'il n'y en a pas). */
    private static JsonObject reglages(MinecraftServer s, DungeonTheme th) {
        // Returns the "reglages" object of the project named in the theme's extra settings, or
        // null. on() and num() then fall back to their defaults. The projects are read again on
        // each call.
        if (th == null || th.extra() == null) return null;
        JsonObject p = Projets.find(Projets.readAll(s), th.extra().projet());
        return p != null && p.has("reglages") && p.get("reglages").isJsonObject()
                ? p.getAsJsonObject("reglages") : null;
    }

    /**
     * A null object or a missing key yields def; otherwise the value is read as a boolean. For
     * example, "ev_mur" absent means fragile walls are on.
     */
    private static boolean on(JsonObject r, String k, boolean def) {
        return r == null || !r.has(k) ? def : r.get(k).getAsBoolean();
    }

    /**
     * Same rule for integers, such as "ev_par" and "cache_pct".
     */
    private static int num(JsonObject r, String k, int def) {
        return r == null || !r.has(k) ? def : r.get(k).getAsInt();
    }

    /** Un événement posable : quoi, dans quelle salle, et à quelles places. */
    private record Cand(String type, DungeonAssembler.Placed room, List<int[]> places) {}

    /**
     * Plante les événements d'un donjon posé. Retourne le rapport des
     * événements posés, avec leur place (monde).
     */
    public static List<String[]> setup(ServerLevel lv, String owner, String mobTag,
                                       DungeonAssembler.Plan plan, long seed, int lvlMax) {
        // The run has six steps: collect secret doors, gather candidates per room, draw a balanced
        // subset, record and place them, add hidden-room secrets, then maybe add one cache.
        // Everything is written to Data, and changed() is called once at the end.
        MinecraftServer s = lv.getServer();
        // Drops the owner's earlier events first, reopening their arenas, so running setup again
        // for the same owner replaces its events instead of stacking them.
        clear(s, owner);
        // A fixed mix of the dungeon seed, so the same seed gives the same draws for a given plan
        // and world.
        RandomSource rnd = RandomSource.create(seed * 7919L + 17L);
        JsonObject reg = reglages(s, plan.theme());
        // Starts at 1 so the depth ratio in the level formula never divides by zero, even when
        // every room has depth 0.
        int maxDepth = 1;
        for (DungeonAssembler.Placed p : plan.rooms()) maxDepth = Math.max(maxDepth, p.depth());
        // Crypt-like themes give "crypte" chests and every other theme "default". The style
        // travels to every chest these events place.
        String style = plan.theme().key().equals("crypt") || plan.theme().key().equals("catacombes") ? "crypte" : "default";

        // 1) portes secrètes : leurs cellules, et celles qui mènent à une salle
        Set<Long> secretCells = new HashSet<>();
        // secretCells holds every secret-door cell. openSecret holds only those of doors with a
        // room behind them that become fragile walls, which the switch step below lets it knock
        // down.
        Set<Long> openSecret = new HashSet<>();
        List<Object[]> secretDoors = new ArrayList<>();
        for (DungeonAssembler.Placed p : plan.rooms())
            for (DungeonTheme.Door dd : p.def().doors()) {
                if (!dd.secret()) continue;
                List<BlockPos> sc = DungeonAssembler.openingWorld(p, dd);
                for (BlockPos c : sc) secretCells.add(c.asLong());
                // With "ev_mur" off, behind is forced to null. The door still masks its cells in
                // step 2, but it gets no wall event.
                DungeonAssembler.Placed behind = on(reg, "ev_mur", true) ? DungeonAssembler.behind(plan, p, dd) : null;
                if (behind == null) continue;
                // The array carries {room, door, room behind}, and step 4 casts the elements back
                // in that order.
                secretDoors.add(new Object[]{p, dd, behind});
                for (BlockPos c : sc) openSecret.add(c.asLong());
            }

        // 2) candidats posables par salle
        //    codes : 10 arène, 11 interrupteur, 12 apparition, 13 piège, 14 mur
        List<Cand> cands = new ArrayList<>();
        for (DungeonAssembler.Placed p : plan.rooms()) {
            // Only hand-made rooms carry event markers worth using.
            if (!p.def().hand()) continue;                 // seules les salles faites à la main
            String k = p.def().kind();
            Map<Integer, List<int[]>> by = new HashMap<>();
            for (int[] e : p.def().events()) {
                BlockPos w = p.world(e[0], e[1], e[2]);
                // A wall marker inside a secret door is skipped because step 4 builds that wall
                // itself from the door opening.
                if (e[3] == 14 && secretCells.contains(w.asLong())) continue; // masque scellé
                int face = e[4];
                // Only horizontal faces are turned with the room's rotation, so a switch still
                // hangs on the wall the marker pointed at. Up and down stay as they were.
                if (e[3] == 11) {       // face horizontale remontée à travers la rotation
                    Direction f = Direction.from3DDataValue(face);
                    if (f.getAxis().isHorizontal()) f = p.rot().rotate(f);
                    face = f.get3DDataValue();
                }
                by.computeIfAbsent(e[3], x -> new ArrayList<>()).add(new int[]{w.getX(), w.getY(), w.getZ(), e[3], face});
            }
            // Arenas are never drawn in entrance, boss, treasure, gate, corridor or stairs rooms.
            // Traps skip only the entrance, and mimics skip only treasure rooms.
            boolean special = k.equals("entrance") || k.equals("boss") || k.equals("treasure") || k.equals("gate");
            if (on(reg, "ev_arene", true) && by.containsKey(10)
                    && !special && !k.equals("corridor") && !k.equals("stairs"))
                cands.add(new Cand("arene", p, by.get(10)));
            if (on(reg, "ev_interrupteur", true) && by.containsKey(11))
                cands.add(new Cand("inter", p, by.get(11)));
            if (on(reg, "ev_piege", true) && by.containsKey(13) && !k.equals("entrance"))
                cands.add(new Cand("piege", p, by.get(13)));
            if (on(reg, "ev_mur", true) && by.containsKey(14))
                cands.add(new Cand("mur", p, by.get(14)));
            if (on(reg, "ev_mimique", true) && !k.equals("treasure"))
                for (int[] c : p.def().chests()) {
                    BlockPos w = p.world(c[0], c[1], c[2]);
                    if (lv.getBlockState(w).is(FoxBlocks.LOOT_CHEST.get()))
                    cands.add(new Cand("mimique", p, List.of(new int[]{w.getX(), w.getY(), w.getZ(), 0, 0})));
                }
        }

        // 3) tirage : une place voulue pour « ev_par » salles (défaut 6)
        int per = Math.max(1, num(reg, "ev_par", 6));
        // For example, 20 rooms with the default 6 gives 3. Any candidate at all guarantees at
        // least 1 before secrets are counted.
        int want = cands.isEmpty() ? 0 : Math.max(1, plan.rooms().size() / per);
        // Secret walls count against the same budget. With 3 wanted and 1 secret door, 2 events
        // remain to draw, and the result never goes below 0.
        want = Math.max(0, want - secretDoors.size());   // un taux global, secrets compris
        // tirage équilibré : un type à la fois, en rond
        Map<String, List<Cand>> byType = new LinkedHashMap<>();
        // A LinkedHashMap keeps insertion order, so the list handed to the shuffle, and therefore
        // the draw, depends only on the seed.
        for (Cand c : cands) byType.computeIfAbsent(c.type(), k -> new ArrayList<>()).add(c);
        // Each type's list is shuffled with a java.util.Random seeded from rnd, which keeps the
        // whole draw reproducible.
        for (List<Cand> l : byType.values()) Collections.shuffle(l, new Random(rnd.nextLong()));
        List<String> order = new ArrayList<>(byType.keySet());
        Collections.shuffle(order, new Random(rnd.nextLong()));
        List<Cand> chosen = new ArrayList<>();
        // Round robin: each pass takes the head of every type's list in the shuffled type order
        // and drops types that have run dry. For example, with 4 wanted and order [piege(1),
        // mur(3)], pass 1 takes piege and mur, pass 2 drops piege and takes mur, and pass 3 takes
        // the last mur.
        while (chosen.size() < want && !order.isEmpty()) {
            Iterator<String> it = order.iterator();
            while (it.hasNext() && chosen.size() < want) {
                List<Cand> l = byType.get(it.next());
                if (l.isEmpty()) {
                    it.remove();
                    continue;
                }
                chosen.add(l.remove(0));
            }
        }

        // 4) enregistrement puis pose
        Data d = data(s);
        String dim = lv.dimension().location().toString();
        List<String> done = new ArrayList<>();
        List<String[]> rep = new ArrayList<>();
        // Secret-door walls are always recorded, since they were already subtracted from want.
        for (Object[] sd : secretDoors) {
            DungeonAssembler.Placed p = (DungeonAssembler.Placed) sd[0];
            Ev e = new Ev();
            e.owner = owner;
            e.type = "mur";
            e.dim = dim;
            e.tag = mobTag;
            e.style = style;
            e.box = p.box();
            e.cells.addAll(DungeonAssembler.openingWorld(p, (DungeonTheme.Door) sd[1]));
            // The first opening cell anchors the wall and names it in the report.
            e.pos = e.cells.get(0);
            // Set before the back wall is appended, so the threshold counts the opening only. For
            // example, 6 opening cells need 4 + 6/3 = 6 hits, however many back-wall cells follow.
            e.wave = e.cells.size();                  // pour le seuil de coups
            // le mur de derrière cède avec
            e.cells.addAll(DungeonAssembler.backWall(plan, p, (DungeonTheme.Door) sd[1]));
            d.list.add(e);
            done.add("mur secret");
            rep.add(rep("Mur fragile, salle cachée derrière", e.pos));
            // le secret : masqué sur la carte tant que le mur n'est pas ouvert
            Ev sec = new Ev();
            sec.owner = owner;
            sec.type = "secret";
            sec.dim = dim;
            sec.pos = e.pos;
            sec.cells.addAll(e.cells);
            int x0 = Integer.MAX_VALUE, y0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE,
                x1 = Integer.MIN_VALUE, y1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
            // A room belongs to the hidden branch when the room behind the door is the room itself
            // or one of its parent() ancestors, so everything beyond the secret door is masked.
            for (DungeonAssembler.Placed q : plan.rooms()) {
                boolean under = false;
                for (DungeonAssembler.Placed a = q; a != null; a = a.parent())
                    if (a == sd[2]) { under = true; break; }
                if (!under) continue;
                BoundingBox bq = q.box();
                x0 = Math.min(x0, bq.minX()); y0 = Math.min(y0, bq.minY()); z0 = Math.min(z0, bq.minZ());
                x1 = Math.max(x1, bq.maxX()); y1 = Math.max(y1, bq.maxY()); z1 = Math.max(z1, bq.maxZ());
                // For each column of each hidden room, extra gets the floor-level cell and closed
                // the ceiling-level cell at the same index. maskMap and hiddenAt rely on the two
                // lists staying parallel.
                for (int x = bq.minX(); x <= bq.maxX(); x++)
                    for (int z = bq.minZ(); z <= bq.maxZ(); z++) {
                        sec.extra.add(new BlockPos(x, bq.minY(), z));
                        sec.closed.add(new BlockPos(x, bq.maxY(), z));
                    }
            }
            // With no room found, only the secret is dropped; the wall event stays.
            if (sec.extra.isEmpty()) continue;
            // The box is the union of all hidden rooms, folded together by the min/max above.
            sec.box = new BoundingBox(x0, y0, z0, x1, y1, z1);
            d.list.add(sec);
        }
        for (Cand c : chosen) {
            DungeonAssembler.Placed p = c.room();
            DungeonTheme.Settings cfg = DungeonAssembler.settings(plan, p);
            Ev e = new Ev();
            e.owner = owner;
            e.type = c.type();
            e.dim = dim;
            e.tag = mobTag;
            e.style = style;
            e.box = p.box();
            // Scales linearly with depth. For example, lvlMax 10, depth 3 and maxDepth 6 give 1 +
            // round(9 × 3 / 6) = 1 + round(4.5) = 6. Depth 0 gives 1, and a lvlMax below 1 counts
            // as 1.
            e.lvl = 1 + Math.round((Math.max(1, lvlMax) - 1f) * p.depth() / maxDepth);
            // The room's chest table if its settings name one, else the generic supply table.
            e.table = cfg != null && !cfg.chest().isEmpty() ? cfg.chest() : "foxdeathmod:chests/dungeon_supplies";
            e.mobs = mobsOf(cfg);
            switch (c.type()) {
                // A random switch marker of the room is used. If the switch cannot be placed,
                // continue skips the whole candidate and no event is stored.
                case "inter" -> {            // une place au hasard parmi celles de la salle
                    int[] pl = c.places().get(rnd.nextInt(c.places().size()));
                    e.pos = new BlockPos(pl[0], pl[1], pl[2]);
                    if (!placeSwitch(lv, e.pos, Direction.from3DDataValue(pl[4]), rnd)) continue;
                    // extra collects the room's spawn markers (code 12). cells collects its wall
                    // markers that are not sealed secret cells, or that belong to an opened secret
                    // door. These are what the switch's collapse outcome can knock down.
                    for (int[] x : p.def().events()) {
                        BlockPos w = p.world(x[0], x[1], x[2]);
                        if (x[3] == 12) e.extra.add(w);
                        if (x[3] == 14 && (!secretCells.contains(w.asLong())
                                || openSecret.contains(w.asLong()))) e.cells.add(w);
                    }
                }
                case "arene" -> {
                    // Anchored at the box centre. cells become the openings of the room's real,
                    // unsealed doors, which closeArena bars later.
                    e.pos = p.box().getCenter();
                    for (DungeonTheme.Door dd : p.def().doors())
                        if (!dd.secret() && !DungeonAssembler.isSealed(plan, p, dd))
                            e.cells.addAll(DungeonAssembler.openingWorld(p, dd));
                    if (e.cells.isEmpty()) continue;          // arène murée = pas d'arène
                }
                // Up to 3 plates, each stored as its own "piege" event. The candidate's own Ev is
                // never stored and only lends its level and report position.
                case "piege" -> {
                    List<int[]> pl = new ArrayList<>(c.places());
                    Collections.shuffle(pl, new Random(rnd.nextLong()));
                    int n = 0;
                    for (int[] x : pl) {
                        if (n >= 3) break;
                        BlockPos at = new BlockPos(x[0], x[1], x[2]);
                        // A plate needs a replaceable cell standing on a block with a sturdy top
                        // face. Unsuitable places are skipped and do not count toward the 3.
                        if (lv.getBlockState(at).canBeReplaced()
                                && lv.getBlockState(at.below()).isFaceSturdy(lv, at.below(), Direction.UP)) {
                            lv.setBlock(at, FoxBlocks.DART_PLATE.get().defaultBlockState(), 3);
                        Ev t = new Ev();
                        t.owner = owner;
                        t.type = "piege";
                        t.dim = dim;
                        t.tag = mobTag;
                        t.pos = at;
                        t.box = p.box();
                        t.lvl = e.lvl;
                        // nextInt(3) == 0 makes about one plate in three a gas trap, and the rest
                        // fire arrows.
                        t.effect = rnd.nextInt(3) == 0 ? 1 : 0;
                        d.list.add(t);
                        if (n == 0) e.pos = at;
                            n++;
                        }
                    }
                    if (n > 0) {
                        done.add("piège ×" + n);
                        rep.add(rep(n > 1 ? "Dalles piège ×" + n : "Dalle piège", e.pos));
                    }
                    // Skips the shared bookkeeping below, since the plates were already added one
                    // by one.
                    continue;
                }
                case "mur" -> {
                    // Every wall marker of the room becomes a cell to break, and the first one
                    // anchors the event.
                    for (int[] x : c.places()) e.cells.add(new BlockPos(x[0], x[1], x[2]));
                    e.pos = e.cells.get(0);
                }
                case "mimique" -> {
                    // Only the chest position is stored. The chest stays as it is until someone
                    // right-clicks it.
                    int[] x = c.places().get(0);
                    e.pos = new BlockPos(x[0], x[1], x[2]);
                }
                default -> {
                    // Unknown types are skipped without being recorded.
                    continue;
                }
            }
            d.list.add(e);
            done.add(e.type);
            rep.add(rep(switch (e.type) {
                case "arene" -> "Arène";
                case "inter" -> "Interrupteur";
                case "mur" -> "Mur fragile";
                case "mimique" -> "Mimique (un coffre)";
                default -> e.type;
            }, e.pos));
        }
        // 5) salles cachées : les poches qu'on n'atteint que par un mur
        //    fragile de la salle, masquées sur la carte jusqu'à son ouverture
        int secrets = 0;
        for (DungeonAssembler.Placed p : plan.rooms()) {
            if (!p.def().hand()) continue;
            List<BlockPos> wall = new ArrayList<>();
            for (int[] x : p.def().events())
                if (x[3] == 14
                        && !secretCells.contains(p.world(x[0], x[1], x[2]).asLong()))
                    wall.add(p.world(x[0], x[1], x[2]));
            if (wall.isEmpty()) continue;
            // Only a pocket whose wall some recorded wall or switch event can bring down is
            // masked.
            boolean opener = false;
            for (Ev o : d.list)
                if (!opener && o.owner.equals(owner) && (o.type.equals("mur") || o.type.equals("inter")))
                    for (BlockPos c : o.cells)
                        if (wall.contains(c)) { opener = true; break; }
            if (!opener) continue;
            // Returns one {x, z, yLow, yHigh} entry per hidden column; see hiddenColumns.
            List<int[]> cols = hiddenColumns(lv, plan, p, wall);
            if (cols.isEmpty()) continue;
            Ev e = new Ev();
            e.owner = owner;
            e.type = "secret";
            e.dim = dim;
            e.box = p.box();
            e.pos = wall.get(0);
            e.cells.addAll(wall);           // le mur qui l'ouvre
            for (int[] c : cols) {          // extra/closed : bas et haut de chaque colonne cachée
                // The array order is x, z, low y, high y, so the indices are rearranged into (x,
                // y, z) here.
                e.extra.add(new BlockPos(c[0], c[2], c[1]));
                e.closed.add(new BlockPos(c[0], c[3], c[1]));
            }
            d.list.add(e);
            secrets++;
        }
        if (secrets > 0) done.add("salle cachée ×" + secrets);

        // 6) la cache (taux « cache_pct », défaut 50) : une dalle qui sonne
        //    creux, dans une salle au hasard hors entrée et boss.
        if (on(reg, "cache", true) && rnd.nextInt(100) < num(reg, "cache_pct", 50)) {
            List<DungeonAssembler.Placed> rooms = new ArrayList<>();
            for (DungeonAssembler.Placed p : plan.rooms())
                if (!p.def().kind().equals("entrance") && !p.def().kind().equals("boss"))
                    rooms.add(p);
            // Rooms are tried in shuffled order until one yields a spot, and break keeps it to a
            // single cache per dungeon.
            Collections.shuffle(rooms, new Random(rnd.nextLong()));
            for (DungeonAssembler.Placed p : rooms) {
                BlockPos at = cacheSpot(lv, p.box(), rnd);
                if (at == null) continue;
                DungeonTheme.Settings cfg = DungeonAssembler.settings(plan, p);
                Ev e = new Ev();
                e.owner = owner;
                e.type = "cache";
                e.dim = dim;
                e.tag = mobTag;
                e.style = style;
                e.pos = at;
                e.box = p.box();
                e.lvl = 1 + Math.round((Math.max(1, lvlMax) - 1f) * p.depth() / maxDepth);
                e.table = cfg != null && !cfg.chest().isEmpty() ? cfg.chest() : "foxdeathmod:chests/dungeon_supplies";
                d.list.add(e);
                done.add("cache");
                rep.add(rep("Cache (dalle qui sonne creux, à la pelle)", at));
                break;
            }
        }
        // One save and index rebuild for the whole run.
        changed(s);
        LogUtils.getLogger().info("[Donjons] {} : événements {} (sur {} places, {} voulus)", owner,
                done.isEmpty() ? "aucun" : String.join(", ", done), cands.size(), want);
        return rep;
    }

    /** Une ligne du rapport : « quoi, x y z ». */
    private static String[] rep(String what, BlockPos at) {
        // The report row is the label followed by x, y and z as strings.
        return new String[]{what, String.valueOf(at.getX()), String.valueOf(at.getY()), String.valueOf(at.getZ())};
    }

    /**
     * Builds the "id=weight;id=weight" string that spawnMob parses, with each weight raised to at
     * least 1. With no settings, zombies, skeletons and spiders are weighted 2, 2 and 1.
     */
    private static String mobsOf(DungeonTheme.Settings cfg) {
        if (cfg == null || cfg.mobs().isEmpty())
            return "minecraft:zombie=2;minecraft:skeleton=2;minecraft:spider=1";
        StringBuilder b = new StringBuilder();
        for (DungeonTheme.MobEntry m : cfg.mobs())
            b.append(b.isEmpty() ? "" : ";").append(m.type()).append('=').append(Math.max(1, m.weight()));
        return b.toString();
    }

    /** La dalle d'une cache : bloc plein sans bloc-entité, deux cases d'air au-dessus. */
    private static BlockPos cacheSpot(ServerLevel lv, BoundingBox b, RandomSource rnd) {
        // Rooms under 4 wide on either axis are refused. nextInt(span − 2) keeps x and z off the
        // edge walls: with a span of 4, x is minX+1 or minX+2.
        if (b.getXSpan() < 4 || b.getZSpan() < 4) return null;
        // Up to 30 random columns are tried. Each is scanned from the floor up for the lowest full
        // block without a block entity that has two air blocks above it.
        for (int tries = 0; tries < 30; tries++) {
            int x = b.minX() + 1 + rnd.nextInt(b.getXSpan() - 2);
            int z = b.minZ() + 1 + rnd.nextInt(b.getZSpan() - 2);
            for (int y = b.minY(); y < b.maxY() - 1; y++) {
                BlockPos p = new BlockPos(x, y, z);
                BlockState st = lv.getBlockState(p);
                if (st.isCollisionShapeFullBlock(lv, p) && !st.hasBlockEntity()
                        && lv.getBlockState(p.above()).isAir()
                        && lv.getBlockState(p.above(2)).isAir()) return p;
            }
        }
        return null;
    }

    /** Levier/bouton apposé sur la face donnée de la case. */
    private static boolean placeSwitch(ServerLevel lv, BlockPos at, Direction face, RandomSource rnd) {
        // The cell must be free. The support is the block behind the chosen face, and its registry
        // path picks a dark or a plain stone button; one time in four a lever is used instead.
        if (!lv.getBlockState(at).canBeReplaced()) return false;
        // bouton assorti à la roche qui le porte
        BlockState sup = lv.getBlockState(at.relative(face.getOpposite()));
        String n = BuiltInRegistries.BLOCK.getKey(sup.getBlock()).getPath();
        boolean dark = n.contains("deepslate") || n.contains("blackstone")
                || n.contains("basalt") || n.contains("tuff");
        Block b = rnd.nextInt(4) == 0 ? Blocks.LEVER
                : dark ? Blocks.POLISHED_BLACKSTONE_BUTTON : Blocks.STONE_BUTTON;
        // UP hangs the switch on a floor, DOWN on a ceiling and anything else on a wall. Floor and
        // ceiling switches get a random horizontal facing.
        AttachFace af = face == Direction.UP ? AttachFace.FLOOR
                : face == Direction.DOWN ? AttachFace.CEILING : AttachFace.WALL;
        Direction hf = face.getAxis().isHorizontal() ? face : Direction.from2DDataValue(rnd.nextInt(4));
        BlockState st = b.defaultBlockState()
                .setValue(FaceAttachedHorizontalDirectionalBlock.FACE, af)
                .setValue(HorizontalDirectionalBlock.FACING, hf);
        // canSurvive checks that the support really holds it. Otherwise nothing is placed, and
        // setup drops the event.
        if (!st.canSurvive(lv, at)) return false;
        lv.setBlock(at, st, 3);
        return true;
    }

    /** Retire les événements d'un proprio : rouvre les arènes et retire leurs monstres. */
    public static void clear(MinecraftServer s, String owner) {
        // Only arenas get world cleanup here: their bars come down and their mobs are removed.
        // Entries of other types are simply dropped, and the blocks they placed remain.
        Data d = data(s);
        boolean any = false;
        for (Iterator<Ev> it = d.list.iterator(); it.hasNext(); ) {
            Ev e = it.next();
            if (!e.owner.equals(owner)) continue;
            // If the dimension cannot be resolved, the entry is still removed, just without
            // touching the world.
            ServerLevel lv = levelOf(s, e.dim);
            if (lv != null && e.type.equals("arene")) {
                openArena(lv, e, false);
                discardSpawned(lv, e);
            }
            it.remove();
            any = true;
        }
        if (any) changed(s);
    }

    /** Cette boîte est-elle celle d'une arène de ce proprio ? */
    public static boolean isArena(MinecraftServer s, String owner, BoundingBox box) {
        // Matches by exact box equality among this owner's arenas.
        for (Ev e : data(s).list)
            if (e.owner.equals(owner) && e.type.equals("arene") && e.box != null && e.box.equals(box)) return true;
        return false;
    }

    private static ServerLevel levelOf(MinecraftServer s, String dim) {
        // tryParse gives null for a malformed id, and getLevel gives null for an unknown
        // dimension; either way the result is null.
        ResourceLocation rl = ResourceLocation.tryParse(dim);
        return rl == null ? null : s.getLevel(ResourceKey.create(Registries.DIMENSION, rl));
    }

    // ═════════════════════════════════════════════════════════════
    // Interactions
    // ═════════════════════════════════════════════════════════════

    /** Interrupteur / mimique (déclenchement unique). */
    @SubscribeEvent
    public static void onRightClick(PlayerInteractEvent.RightClickBlock e) {
        // Server side only, and spectators are ignored.
        if (!(e.getLevel() instanceof ServerLevel lv) || !(e.getEntity() instanceof ServerPlayer sp) || sp.isSpectator()) return;
        Ev ev = at(lv, e.getPos());
        // Spent events are ignored, which makes both interactions single-use.
        if (ev == null || ev.state != 0) return;
        if (ev.type.equals("inter")) {
            // State is set and saved before the outcome runs. The outcome is then queued with
            // execute so it happens after the current interaction has finished.
            ev.state = 1;
            changed(lv.getServer());
            lv.getServer().execute(() -> switchOutcome(lv, ev, sp));
        } else if (ev.type.equals("mimique") && lv.getBlockState(ev.pos).is(FoxBlocks.LOOT_CHEST.get())) {
            e.setCanceled(true);                    // un coffre ne s'ouvre pas : il mord
            ev.state = 1;
            changed(lv.getServer());
            mimic(lv, ev, sp);
        }
    }

    /**
     * The game time of each player's last counted wall hit or hollow-sound message. Walls use a
     * 6-tick gap and caches a 20-tick one, and both share this entry.
     */
    private static final Map<UUID, Long> HIT_CD = new HashMap<>();

    /** Joueur → (dalle fouillée, début de la fouille). */
    private static final Map<UUID, long[]> DIGGING = new HashMap<>();

    /** Murs fragiles (coups requis) + caches (à la pelle). */
    @SubscribeEvent
    public static void onLeftClick(PlayerInteractEvent.LeftClickBlock e) {
        // lâcher avant la fin : on perd l'avancement
        if (e.getAction() == PlayerInteractEvent.LeftClickBlock.Action.ABORT
                || e.getAction() == PlayerInteractEvent.LeftClickBlock.Action.STOP) {
            // Only an ABORT on the slab being dug cancels the dig. A STOP leaves the entry in
            // place, and the tick loop also drops it if the shovel leaves the hand or the player
            // moves more than 6 blocks away.
            long[] d = DIGGING.get(e.getEntity().getUUID());
            if (d != null && d[0] == e.getPos().asLong()
                    && e.getAction() == PlayerInteractEvent.LeftClickBlock.Action.ABORT) {
                DIGGING.remove(e.getEntity().getUUID());
        }
            return;
        }
        // Only START counts, so each press of the button is at most one hit.
        if (e.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START
                || !(e.getLevel() instanceof ServerLevel lv) || !(e.getEntity() instanceof ServerPlayer sp) || sp.isSpectator()) return;
        Ev ev = at(lv, e.getPos());
        if (ev == null) return;
        long now = lv.getGameTime();
        // murs fragiles : un coup compté au plus toutes les 6 ticks par joueur
        if (ev.type.equals("mur") && ev.state == 0) {
            Long last = HIT_CD.get(sp.getUUID());
            if (last != null && now - last < 6) return;
            HIT_CD.put(sp.getUUID(), now);
            ev.hits++;
            BlockState st = lv.getBlockState(e.getPos());
            lv.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, st),
                    e.getPos().getX() + 0.5, e.getPos().getY() + 0.5, e.getPos().getZ() + 0.5,
                    14, 0.4, 0.4, 0.4, 0.05);
            for (BlockPos c : ev.cells)
                if (!c.equals(e.getPos()) && lv.random.nextInt(3) == 0)
                    lv.sendParticles(ParticleTypes.SMOKE, c.getX() + 0.5, c.getY() + 0.5, c.getZ() + 0.5, 2, 0.3, 0.3, 0.3, 0.01);
            lv.playSound(null, e.getPos(), st.getSoundType().getHitSound(), SoundSource.BLOCKS, 1.2f, 0.5f);
            lv.playSound(null, e.getPos(), SoundEvents.GRAVEL_BREAK, SoundSource.BLOCKS, 0.6f, 0.6f);
            // The hit count grows with wall size and is capped. For example, 9 cells need 4 + 9/3
            // = 7 hits, 30 cells would need 14 but are capped at 12, and a single cell needs 4.
            // Secret walls use wave instead of the cell count.
            int need = Math.min(12, 4 + (ev.wave > 0 ? ev.wave : ev.cells.size()) / 3);
            if (ev.hits >= need) {
                // Marked spent before collapse, so reveal() skips this wall but still flips any
                // secret sharing its cells. The debris flies away from the player's position.
                ev.state = 1;
                collapse(lv, ev.cells, sp.position());
                sp.displayClientMessage(Component.literal("Le mur cède !").withStyle(ChatFormatting.GOLD), true);
            } else if (ev.hits == need - 1) {
                sp.displayClientMessage(Component.literal("Le mur se fissure…").withStyle(ChatFormatting.GRAY), true);
            }
            // Saved after every counted hit so the progress survives a restart.
            changed(lv.getServer());
            return;
        }
        // caches : à la pelle, la fouille commence (le tick la mène à bout) ;
        // sans pelle, juste un son creux.
        if (ev.type.equals("cache") && ev.state == 0 && sp.getMainHandItem().getItem() instanceof ShovelItem && !sp.isCreative()) {
            DIGGING.put(sp.getUUID(), new long[]{e.getPos().asLong(), now});
            lv.playSound(null, e.getPos(), SoundEvents.GRAVEL_HIT, SoundSource.BLOCKS, 1.0f, 0.8f);
            return;
        }
        // Without a shovel, the player only gets the hollow sound and a hint, at most once every
        // 20 ticks.
        if (ev.type.equals("cache") && ev.state == 0 && !(sp.getMainHandItem().getItem() instanceof ShovelItem) && !sp.isCreative()) {
            Long last = HIT_CD.get(sp.getUUID());
            if (last != null && now - last < 20) return;
            HIT_CD.put(sp.getUUID(), now);
            lv.playSound(null, e.getPos(), SoundEvents.WOOD_HIT, SoundSource.BLOCKS, 1.0f, 0.5f);
            sp.displayClientMessage(Component.literal("Ça sonne creux… il faudrait une pelle").withStyle(ChatFormatting.GRAY), true);
        }
    }

    /** La dalle d'une cache peut-elle se casser ? (pelle en main) */
    public static boolean mayBreak(ServerPlayer sp, BlockPos pos) {
        // True only for a pending cache with a shovel in the main hand.
        Ev ev = at(sp.serverLevel(), pos);
        return ev != null && ev.type.equals("cache") && ev.state == 0 && sp.getMainHandItem().getItem() instanceof ShovelItem;
    }

    /** Dalle de cache cassée : le coffre apparaît à sa place. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onBreak(BlockEvent.BreakEvent e) {
        // Runs at LOW priority and skips cancelled breaks, so a handler that cancels at normal
        // priority stops the cache from opening.
        if (e.isCanceled() || !(e.getLevel() instanceof ServerLevel lv) || !(e.getPlayer() instanceof ServerPlayer sp)) return;
        Ev ev = at(lv, e.getPos());
        if (ev == null || !ev.type.equals("cache") || ev.state != 0) return;
        // immutable() because the position is captured by the deferred task in openCache.
        openCache(lv, ev, e.getPos().immutable(), sp);
    }

    /** Le coffre de la cache, tourné vers le joueur. */
    private static void openCache(ServerLevel lv, Ev ev, BlockPos at, ServerPlayer sp) {
        // Marked spent and saved first, so a second break or the digging tick cannot open it
        // twice. The chest is placed in a queued task, which gives up if the cell is no longer
        // replaceable.
        ev.state = 1;
        changed(lv.getServer());
        lv.getServer().tell(new TickTask(lv.getServer().getTickCount(), () -> {
            if (!lv.getBlockState(at).canBeReplaced()) return;
            // Turned to face the player by using the opposite of the direction the player faces.
            placeChest(lv, at, sp.getDirection().getOpposite(), ev.table, ev.style, false);
            lv.playSound(null, at, SoundEvents.CHEST_OPEN, SoundSource.BLOCKS, 1.0f, 0.8f);
            lv.sendParticles(ParticleTypes.HAPPY_VILLAGER, at.getX() + 0.5, at.getY() + 0.8, at.getZ() + 0.5, 12, 0.4, 0.3, 0.4, 0.02);
            sp.displayClientMessage(Component.literal("Une cache ! Un petit coffre était enterré là").withStyle(ChatFormatting.GOLD), true);
            // points du métier Digging
            try { SurvieJobs.add(sp, SurvieJobs.Job.DIGGING, 25L); } catch (Throwable ignored) {}
        }));
    }

    /** Coffre de mimique : posé avec son butin bonus, un cran plus haut si la place est prise. */
    public static void mimicChest(ServerLevel lv, BlockPos at, Direction face, String table, String style) {
        // Tries the given cell, then the one above, and places nothing if both are occupied. The
        // chest gets the bonus roll.
        if (!lv.getBlockState(at).canBeReplaced()) at = at.above();
        if (!lv.getBlockState(at).canBeReplaced()) return;
        placeChest(lv, at, face, table.isEmpty() ? "foxdeathmod:chests/dungeon_supplies" : table, style, true);
        lv.playSound(null, at, SoundEvents.CHEST_CLOSE, SoundSource.HOSTILE, 1.2f, 0.6f);
        lv.sendParticles(ParticleTypes.POOF, at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5, 12, 0.3, 0.3, 0.3, 0.02);
    }

    /**
     * Une mimique simple (husk) qui meurt laisse un coffre à sa place, avec
     * le butin bonus ; ses passagers disparaissent avec elle.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent e) {
        // A MimiqueEntity is left alone here. Only the husk form tagged "donjon_mimique" leaves a
        // chest through this handler.
        if (e.getEntity() instanceof MimiqueEntity) return;     // la Mimique, elle, gère son butin
        if (!(e.getEntity().level() instanceof ServerLevel lv)
                || !e.getEntity().getTags().contains("donjon_mimique")) return;
        Entity m = e.getEntity();
        // The passenger list is copied because discarding a rider changes it. This removes the
        // displayed chest riding the husk.
        for (Entity pass : new ArrayList<>(m.getPassengers()))
            pass.discard();
        BlockPos at = m.blockPosition();
        // Moves one block up if the death cell is occupied. The upper cell is used without a
        // further check.
        if (!lv.getBlockState(at).canBeReplaced()) at = at.above();
        // table et style posés par mimic()
        String table = m.getPersistentData().getString("mimique_table");
        String style = m.getPersistentData().getString("mimique_style");
        placeChest(lv, at, Direction.NORTH, table.isEmpty()
                ? "foxdeathmod:chests/dungeon_supplies" : table, style, true);
        lv.playSound(null, at, SoundEvents.CHEST_CLOSE, SoundSource.HOSTILE, 1.2f, 0.6f);
    }

    /** L'interrupteur : un résultat, au hasard. */
    private static void switchOutcome(ServerLevel lv, Ev ev, ServerPlayer sp) {
        // The roll runs from 0 to 99. With a standing wall, 0–24 collapse it, 25–61 give a chest
        // and 62–99 a guardian. Without a wall, 0–61 give a chest and 62–99 a guardian.
        int roll = lv.random.nextInt(100);
        // A wall counts only while at least one of its cells is not air, so a switch whose wall
        // has already fallen cannot roll the collapse.
        boolean wall = !ev.cells.isEmpty()
                && ev.cells.stream().anyMatch(c -> !lv.getBlockState(c).isAir());
        // A random spawn marker if the room has any, else a floor cell found around the switch.
        // Null disables the guardian outcome.
        BlockPos spot = ev.extra.isEmpty() ? nearFloor(lv, ev.pos) : ev.extra.get(lv.random.nextInt(ev.extra.size()));
        lv.playSound(null, ev.pos, SoundEvents.STONE_BUTTON_CLICK_ON, SoundSource.BLOCKS, 1.0f, 0.6f);
        if (wall && roll < 25) {
            // effondrement du mur
            collapse(lv, ev.cells, Vec3.atCenterOf(ev.pos));
            tell(lv, ev.box, "Un passage s'ouvre quelque part…", ChatFormatting.GOLD);
        } else if (roll >= 62 && spot != null) {
            // piège : un gardien caché
            Mob m = spawnMob(lv, spot, ev.mobs, ev.lvl, true, ev.tag, lv.random);
            if (m != null) {
                m.setTarget(sp);
                m.setCustomName(Component.literal("Gardien caché").withStyle(ChatFormatting.RED));
            }
            lv.playSound(null, spot, SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.HOSTILE, 1.2f, 0.8f);
            lv.sendParticles(ParticleTypes.LARGE_SMOKE, spot.getX() + 0.5, spot.getY() + 1, spot.getZ() + 0.5, 30, 0.5, 0.8, 0.5, 0.02);
            tell(lv, ev.box, "Ce n'était pas une bonne idée…", ChatFormatting.RED);
        } else {
            // sinon un coffre
            if (spot == null) spot = ev.pos;
            placeChest(lv, spot, sp.getDirection().getOpposite(), ev.table, ev.style, false);
            lv.playSound(null, spot, SoundEvents.PLAYER_LEVELUP, SoundSource.BLOCKS, 0.7f, 1.4f);
            lv.sendParticles(ParticleTypes.END_ROD, spot.getX() + 0.5, spot.getY() + 0.8, spot.getZ() + 0.5, 20, 0.4, 0.4, 0.4, 0.03);
            tell(lv, ev.box, "Un coffre est apparu !", ChatFormatting.GOLD);
        }
    }

    /** Une case libre au niveau du sol dans le périmètre. */
    private static BlockPos nearFloor(ServerLevel lv, BlockPos p) {
        // Searches radius 1 to 3 first, then the four horizontal directions (no diagonals), then
        // heights from 3 below to 1 above, so nearer and lower cells win. A cell qualifies if it
        // is replaceable, has air above and stands on a sturdy top face.
        for (int r = 1; r <= 3; r++)
            for (Direction d : Direction.Plane.HORIZONTAL)
                for (int dy = -3; dy <= 1; dy++) {
                    BlockPos q = p.relative(d, r).above(dy);
                    if (lv.getBlockState(q).canBeReplaced() && lv.getBlockState(q.above()).isAir()
                            && lv.getBlockState(q.below()).isFaceSturdy(lv, q.below(), Direction.UP))
                        return q;
                }
        return null;
    }

    /** Message à la cantonade (les joueurs de la salle, sinon tout le monde). */
    private static void tell(ServerLevel lv, BoundingBox box, String msg, ChatFormatting c) {
        // Reaches players within 6 blocks of the box. A null box sends the message to every player
        // in the level.
        BoundingBox b = box == null ? null : box.inflatedBy(6);
        for (ServerPlayer p : lv.players()) {
            if (b != null && !b.isInside(p.blockPosition())) continue;
            p.displayClientMessage(Component.literal(msg).withStyle(c), true);
        }
    }

    /**
     * Pose un coffre de butin orienté vers {@code face} (une face verticale
     * donne le nord). {@code bonus} : ajoute un tirage de la table en plus.
     */
    private static void placeChest(ServerLevel lv, BlockPos at, Direction face, String table, String style, boolean bonus) {
        // Chest facing is horizontal only, so up or down becomes north.
        if (face.getAxis().isVertical()) face = Direction.NORTH;
        lv.setBlock(at, FoxBlocks.LOOT_CHEST.get().defaultBlockState()
                .setValue(ChestBlock.FACING, face), 3);
        if (lv.getBlockEntity(at) instanceof LootChestBlockEntity lc) {
            // The table id is resolved into a loot key through NaturalDungeons.lootKey, with
            // Butin.DONJON_PROVISIONS as the other argument.
            ResourceKey<LootTable> key = NaturalDungeons.lootKey(table, Butin.DONJON_PROVISIONS);
            List<ItemStack> extra = new ArrayList<>();
            // The bonus rolls the table once here and hands the items over as extras. Any failure
            // leaves the extras empty, and the chest is still set up.
            if (bonus) try {
                LootTable lt = lv.getServer().reloadableRegistries().getLootTable(key);
                extra.addAll(lt.getRandomItems(new LootParams.Builder(lv)
                        .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(at))
                        .create(LootContextParamSets.CHEST)));
            } catch (Exception ignored) {}
            // The block entity receives the key, a fresh random seed and the extras.
            lc.setup(key, lv.random.nextLong(), extra);
            lc.setStyle(style);
        }
    }

    // ═════════════════════════════════════════════════════════════
    // Coffre-mimique
    // ═════════════════════════════════════════════════════════════

    private static ListTag floats(float... v) {
        // Builds the NBT float lists a display transformation needs. (0, 0, 0, 1) is the identity
        // quaternion, so these displays are not rotated.
        ListTag l = new ListTag();
        for (float x : v) l.add(FloatTag.valueOf(x));
        return l;
    }

    /** Stats selon le niveau (MobScaling) + tags de tier et d'élite. */
    private static void stats(Mob m, int lvl, boolean elite) {
        // Health from MobScaling is rounded and at least 4, and damage is at least 1. Attributes
        // the mob lacks are skipped.
        if (m.getAttribute(Attributes.MAX_HEALTH) != null)
            m.getAttribute(Attributes.MAX_HEALTH).setBaseValue(Math.max(4L, Math.round(MobScaling.health(lvl, elite))));
        if (m.getAttribute(Attributes.ATTACK_DAMAGE) != null)
            m.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(Math.max(1.0, MobScaling.damage(lvl, elite)));
        // Refills health after the maximum changes, so the mob starts at full scaled health.
        m.setHealth(m.getMaxHealth());
        m.addTag("elvania_tier_" + MobScaling.tier(lvl));
        if (elite) m.addTag("elvania_elite");
    }

    static Mob spawnMob(ServerLevel lv, BlockPos at, String mobs, int lvl, boolean elite, String tag, RandomSource rnd) {
        // tirage pondéré dans la table du thème
        List<String> ids = new ArrayList<>();
        List<Integer> ws = new ArrayList<>();
        int total = 0;
        // Entries without '=' or with it at index 0 are skipped. A weight that is not a number
        // throws NumberFormatException out of this method.
        for (String part : mobs.split(";")) {
            int i = part.lastIndexOf('=');
            if (i <= 0) continue;
            int w = Math.max(1, Integer.parseInt(part.substring(i + 1)));
            ids.add(part.substring(0, i));
            ws.add(w);
            total += w;
        }
        if (ids.isEmpty()) {
            ids.add("minecraft:zombie");
            ws.add(1);
            total = 1;
        }
        // A weighted pick. For "zombie=2;skeleton=2;spider=1" the total is 5. A pick of 3 runs
        // 3−2=1, then 1−2<0, giving skeleton; a pick of 4 runs 2, then 0, then −1, giving spider.
        int pick = rnd.nextInt(total);
        String id = ids.get(0);
        for (int i = 0; i < ids.size(); i++) {
            pick -= ws.get(i);
            if (pick < 0) {
                id = ids.get(i);
                break;
            }
        }
        // An unknown id or a type that is not a Mob returns null and spawns nothing.
        ResourceLocation rl = ResourceLocation.tryParse(id);
        EntityType<?> type = rl == null ? null : BuiltInRegistries.ENTITY_TYPE.getOptional(rl).orElse(null);
        Entity e = type == null ? null : type.create(lv);
        if (!(e instanceof Mob m)) return null;
        m.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, rnd.nextFloat() * 360f, 0f);
        m.finalizeSpawn(lv, lv.getCurrentDifficultyAt(at), MobSpawnType.EVENT, null);
        // Zero drop chances, so the gear finalizeSpawn hands out is never dropped.
        for (EquipmentSlot s : EquipmentSlot.values()) m.setDropChance(s, 0f);
        stats(m, lvl, elite);
        // Required persistence keeps the mob from despawning, and the optional tag marks it for
        // its dungeon.
        m.setPersistenceRequired();
        if (!tag.isEmpty()) m.addTag(tag);
        lv.addFreshEntity(m);
        return m;
    }

    private static void mimic(ServerLevel lv, Ev ev, ServerPlayer sp) {
        // The facing and the chest's own style are read before the block goes away.
        BlockState chest = lv.getBlockState(ev.pos);
        Direction f = chest.hasProperty(ChestBlock.FACING) ? chest.getValue(ChestBlock.FACING) : Direction.NORTH;
        // le style d'origine du coffre passe à la mimique
        String style = lv.getBlockEntity(ev.pos) instanceof LootChestBlockEntity lc
                ? lc.style() : ev.style;
        // le vrai coffre s'efface vide
        if (lv.getBlockEntity(ev.pos) instanceof Container c) c.clearContent();
        lv.removeBlock(ev.pos, false);
        // d'abord la vraie Mimique, si son type se crée
        MimiqueEntity mm = FoxEntities.MIMIQUE.get().create(lv);
        if (mm != null) {
            mm.moveTo(ev.pos.getX() + 0.5, ev.pos.getY(), ev.pos.getZ() + 0.5, f.toYRot(), 0f);
            mm.setYBodyRot(f.toYRot());
            mm.setYHeadRot(f.toYRot());
            mm.finalizeSpawn(lv, lv.getCurrentDifficultyAt(ev.pos), MobSpawnType.EVENT, null);
            stats(mm, ev.lvl, true);
            mm.setPersistenceRequired();
            mm.addTag("donjon_mimique");
            if (!ev.tag.isEmpty()) mm.addTag(ev.tag);
            mm.setup(style, ev.table, true);
            mm.setTarget(sp);
            lv.addFreshEntity(mm);
            lv.playSound(null, ev.pos, SoundEvents.CHEST_OPEN, SoundSource.HOSTILE, 1.4f, 0.5f);
            lv.playSound(null, ev.pos, SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 0.8f, 1.6f);
            lv.sendParticles(ParticleTypes.CRIT, ev.pos.getX() + 0.5, ev.pos.getY() + 0.8, ev.pos.getZ() + 0.5,
                    20, 0.4, 0.3, 0.4, 0.2);
            sp.displayClientMessage(Component.literal("C'était une mimique !").withStyle(ChatFormatting.RED), true);
            return;
        }
        // sinon : un husk invisible, silencieux et réduit, qui porte un
        // coffre en block_display
        CompoundTag disp = new CompoundTag();
        disp.putString("id", "minecraft:block_display");
        disp.put("block_state", NbtUtils.writeBlockState(
                Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, f)));
        CompoundTag tr = new CompoundTag();
        tr.put("left_rotation", floats(0f, 0f, 0f, 1f));
        tr.put("right_rotation", floats(0f, 0f, 0f, 1f));
        tr.put("translation", floats(-0.5f, -1.17f, -0.5f));
        tr.put("scale", floats(1f, 1f, 1f));
        disp.put("transformation", tr);
        CompoundTag mob = new CompoundTag();
        mob.putString("id", "minecraft:husk");
        ListTag pass = new ListTag();
        pass.add(disp);
        mob.put("Passengers", pass);
        // The callback positions every entity of the tree, both the husk and its passenger, at the
        // chest cell.
        Entity root = EntityType.loadEntityRecursive(mob, lv, x -> {
            x.moveTo(ev.pos.getX() + 0.5, ev.pos.getY(), ev.pos.getZ() + 0.5, f.toYRot(), 0f);
            return x;
        });
        if (root instanceof Mob m) {
            m.finalizeSpawn(lv, lv.getCurrentDifficultyAt(ev.pos), MobSpawnType.EVENT, null);
            // Every slot is emptied so nothing shows under the display and nothing drops.
            for (EquipmentSlot s : EquipmentSlot.values()) {
                m.setItemSlot(s, ItemStack.EMPTY);
                m.setDropChance(s, 0f);
            }
            stats(m, ev.lvl, true);
            // Scale 0.6 and speed 0.3. The permanent invisibility (duration −1, no particles) and
            // silence leave only the display chest visible.
            if (m.getAttribute(Attributes.SCALE) != null) m.getAttribute(Attributes.SCALE).setBaseValue(0.6);
            if (m.getAttribute(Attributes.MOVEMENT_SPEED) != null) m.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.3);
            m.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, -1, 0, false, false));
            m.setSilent(true);
            m.setPersistenceRequired();
            m.addTag("donjon_mimique");
            if (!ev.tag.isEmpty()) m.addTag(ev.tag);
            // table et style pour le coffre rendu à sa mort (onDeath)
            m.getPersistentData().putString("mimique_table", ev.table);
            m.getPersistentData().putString("mimique_style", ev.style);
            m.setCustomName(Component.literal("Mimique"));
            m.setTarget(sp);
            // Adds the husk together with its display passenger.
            lv.tryAddFreshEntityWithPassengers(m);
            lv.playSound(null, ev.pos, SoundEvents.CHEST_OPEN, SoundSource.HOSTILE, 1.4f, 0.5f);
            lv.playSound(null, ev.pos, SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 0.8f, 1.6f);
            lv.sendParticles(ParticleTypes.CRIT, ev.pos.getX() + 0.5, ev.pos.getY() + 0.8, ev.pos.getZ() + 0.5,
                    20, 0.4, 0.3, 0.4, 0.2);
            sp.displayClientMessage(Component.literal("C'était une mimique !").withStyle(ChatFormatting.RED), true);
            return;
        }
    }

    // ═════════════════════════════════════════════════════════════
    // Mur fragile — effondrement
    // ═════════════════════════════════════════════════════════════

    private record Fly(Entity e, Vec3 vel, long until) {} // bloc projeté : vitesse de départ, fin du vol

    /**
     * Kept only in memory, and onStarted clears it.
     */
    private static final List<Fly> FLYING = new ArrayList<>();

    /**
     * Fait tomber les blocs : chacun devient un block_display projeté loin
     * de {@code from}, qui retombe puis disparaît. Les murs fragiles et
     * secrets qui partagent ces cellules sont révélés.
     */
    static void collapse(ServerLevel lv, List<BlockPos> cells, Vec3 from) {
        // Each non-air cell is removed without drops and replaced by a block_display of the same
        // state, which onTick then throws.
        for (BlockPos c : cells) {
            BlockState st = lv.getBlockState(c);
            if (st.isAir()) continue;
            lv.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, st),
                    c.getX() + 0.5, c.getY() + 0.5, c.getZ() + 0.5, 20, 0.4, 0.4, 0.4, 0.1);
            lv.removeBlock(c, false);         // le bloc part sans drop
            CompoundTag t = new CompoundTag();
            t.putString("id", "minecraft:block_display");
            t.put("block_state", NbtUtils.writeBlockState(st));
            // teleport_duration 2 smooths the per-tick teleports from onTick.
            t.putInt("teleport_duration", 2);  // mouvement lissé entre deux téléportations
            CompoundTag tr = new CompoundTag();
            tr.put("left_rotation", floats(0f, 0f, 0f, 1f));
            tr.put("right_rotation", floats(0f, 0f, 0f, 1f));
            tr.put("translation", floats(-0.5f, 0f, -0.5f));
            tr.put("scale", floats(1f, 1f, 1f));
            t.put("transformation", tr);
            Entity d = EntityType.loadEntityRecursive(t, lv, x -> {
                x.moveTo(c.getX() + 0.5, c.getY(), c.getZ() + 0.5, 0f, 0f);
                return x;
            });
            if (d == null) continue;
            lv.addFreshEntity(d);
            // The push is horizontal and away from the given origin. A cell straight above or
            // below the origin gets +Z.
            Vec3 dir = Vec3.atCenterOf(c).subtract(from);
            dir = new Vec3(dir.x, 0, dir.z);
            dir = dir.lengthSqr() < 0.0001 ? new Vec3(0, 0, 1) : dir.normalize();
            // Outward speed 0.25–0.45, sideways jitter of ±0.075 and an upward kick of 0.25–0.45
            // per tick.
            Vec3 v = dir.scale(0.25 + lv.random.nextDouble() * 0.2)
                    .add((lv.random.nextDouble() - 0.5) * 0.15, 0.25 + lv.random.nextDouble() * 0.2,
                            (lv.random.nextDouble() - 0.5) * 0.15);
            FLYING.add(new Fly(d, v, lv.getGameTime() + 14L));
        }
        // The sounds play at the first cell even when every cell was already air.
        if (!cells.isEmpty()) {
            BlockPos c = cells.get(0);
            lv.playSound(null, c, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 0.7f, 1.3f);
            lv.playSound(null, c, SoundEvents.DEEPSLATE_BREAK, SoundSource.BLOCKS, 1.4f, 0.6f);
        }
        // les murs fragiles et les secrets de ces cellules cèdent avec
        reveal(lv, cells);
    }

    // ═════════════════════════════════════════════════════════════
    // Salle cachée
    // ═════════════════════════════════════════════════════════════

    /**
     * Colonnes d'une poche de la salle qu'on n'atteint qu'en passant par le
     * mur fragile : {x, z, y bas, y haut}. Vide si la salle est trop grande,
     * si trop peu d'espace est atteignable depuis les portes, ou si la poche
     * est trop petite ou trop grande.
     */
    private static List<int[]> hiddenColumns(ServerLevel lv, DungeonAssembler.Plan plan,
                                             DungeonAssembler.Placed p, List<BlockPos> wall) {
        // Uses the room box as a voxel grid. Above 800,000 cells (for example 100×80×100) the room
        // is skipped to keep the arrays bounded.
        BoundingBox b = p.box();
        int W = b.getXSpan(), H = b.getYSpan(), L = b.getZSpan();
        long n = (long) W * H * L;
        if (n > 800_000) return List.of();                    // salle titanesque : abstention
        // A lazy cache filled by free: 0 unknown, 1 passable, 2 solid.
        byte[] st = new byte[(int) n];                        // 0 inconnu · 1 libre · 2 plein
        Set<Long> wallSet = new HashSet<>();
        for (BlockPos w : wall) wallSet.add(w.asLong());
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Decodes the index and classifies the cell once. Wall cells count as solid, so the flood
        // from the doors stops at the fragile wall. Only full collision shapes are solid, so slabs
        // and torches are passable.
        IntPredicate free = i -> {
            if (st[i] == 0) {
                m.set(b.minX() + i % W, b.minY() + i / (W * L), b.minZ() + i / W % L);
                st[i] = (byte) (wallSet.contains(m.asLong()) || lv.getBlockState(m).isCollisionShapeFullBlock(lv, m) ? 2 : 1);
            }
            return st[i] == 1;
        };
        // x varies fastest, then z, then y, matching the decoding in free and flood. For example,
        // with W=10 and L=8, the relative cell (3, 2, 5) is (2·8+5)·10+3 = 213, and 213%10=3,
        // 213/10%8=5, 213/80=2.
        ToIntFunction<BlockPos> idx =
                x -> ((x.getY() - b.minY()) * L + (x.getZ() - b.minZ())) * W + (x.getX() - b.minX());
        boolean[] reach = new boolean[(int) n];
        ArrayDeque<Integer> q = new ArrayDeque<>();
        // 1) flood depuis les portes ouvertes
        for (DungeonTheme.Door dd : p.def().doors()) {
            // Secret and sealed doors do not count as ways in.
            if (dd.secret() || DungeonAssembler.isSealed(plan, p, dd)) continue;
            for (BlockPos c : DungeonAssembler.openingWorld(p, dd)) {
                // l'ouverture et ses six voisines
                List<BlockPos> around = new ArrayList<>();
                around.add(c);
                for (Direction dir : Direction.values()) around.add(c.relative(dir));
                for (BlockPos s : around) {
                    if (!b.isInside(s)) continue;
                    int i = idx.applyAsInt(s);
                    if (!reach[i] && free.test(i)) {
                        reach[i] = true;
                        q.add(i);
                    }
                }
            }
        }
        int reached = flood(q, reach, free, W, H, L);
        // Fewer than 8 reachable free cells and the room gets no secret.
        if (reached < 8) return List.of();                    // trop peu d'espace atteignable
        // 2) flood caché depuis le mur lui-même
        boolean[] hid = new boolean[(int) n];
        // Seeds are the free neighbours of wall cells that the doors could not reach. The flood is
        // complete, so any cell joined to reachable space is already reachable, and this pocket
        // never overlaps it.
        for (BlockPos w : wall)
            for (Direction dir : Direction.values()) {
                BlockPos s = w.relative(dir);
                if (!b.isInside(s)) continue;
                int i = idx.applyAsInt(s);
                if (!reach[i] && !hid[i] && free.test(i)) {
                    hid[i] = true;
                    q.add(i);
                }
            }
        int hidden = flood(q, hid, free, W, H, L);
        // The pocket must hold at least 2 cells and no more than twice the reachable volume. With
        // 100 reachable cells, up to 200 hidden cells pass.
        if (hidden < 2 || hidden > reached * 2) return List.of();   // poche trop petite ou trop grande
        // 3) colonnes cachées que rien d'atteignable ne partage
        boolean[] colReach = new boolean[W * L];
        int[] lo = new int[W * L], hi = new int[W * L];
        Arrays.fill(lo, Integer.MAX_VALUE);
        Arrays.fill(hi, Integer.MIN_VALUE);
        for (int i = 0; i < n; i++) {
            int c = i % (W * L), y = i / (W * L);
            if (reach[i]) colReach[c] = true;
            if (hid[i]) {
                lo[c] = Math.min(lo[c], y);
                hi[c] = Math.max(hi[c], y);
            }
        }
        List<int[]> out = new ArrayList<>();
        // Only columns with hidden cells and no reachable cell are returned, so a pocket stacked
        // over or under reachable space in the same column is never masked.
        for (int c = 0; c < W * L; c++)
            if (lo[c] != Integer.MAX_VALUE && !colReach[c])
                out.add(new int[]{b.minX() + c % W, b.minZ() + c / W, b.minY() + lo[c], b.minY() + hi[c]});
        return out;
    }

    /** Flood 6-connexe ; renvoie l'étendue. Les marques restent posées. */
    private static int flood(ArrayDeque<Integer> q, boolean[] mark, IntPredicate free,
                             int W, int H, int L) {
        // Starts at the queue size because the seeds were marked and counted by the caller. The
        // marks stay set, which step 3 of hiddenColumns relies on.
        int count = q.size();
        while (!q.isEmpty()) {
            int i = q.poll();
            int x = i % W, z = i / W % L, y = i / (W * L);
            // A neighbour is −1 when the cell lies on a face of the box, so the flood never wraps
            // to the next row or layer.
            int[] nb = {x > 0 ? i - 1 : -1, x < W - 1 ? i + 1 : -1, z > 0 ? i - W : -1, z < L - 1 ? i + W : -1,
                    y > 0 ? i - W * L : -1, y < H - 1 ? i + W * L : -1};
            for (int j : nb)
                if (j >= 0 && !mark[j] && free.test(j)) {
                    mark[j] = true;
                    q.add(j);
                    count++;
                }
        }
        return count;
    }

    /**
     * La carte ne montre une salle cachée qu'une fois ouverte : ses colonnes
     * sont retirées du plan tant que le secret vit.
     */
    public static void maskMap(MinecraftServer s, String owner, List<DungeonMap.Room> map) {
        // Only pending secrets of this owner whose box overlaps a map room are applied. Each
        // hidden column is blanked: block −1, height −1, pixel 0.
        for (Ev e : data(s).list) {
            if (!e.owner.equals(owner) || !e.type.equals("secret") || e.state != 0 || e.box == null) continue;
            for (DungeonMap.Room r : map) {
                if (r.blocks() == null || !r.box().intersects(e.box)) continue;
                BoundingBox b = r.box();
                int w = r.width();
                for (int k = 0; k < e.extra.size(); k++) {
                    BlockPos lo = e.extra.get(k), hi = e.closed.get(k);
                    // A column is skipped when its x/z falls outside the room or its y span does
                    // not overlap the room box.
                    if (lo.getX() < b.minX() || lo.getX() > b.maxX() || lo.getZ() < b.minZ()
                            || lo.getZ() > b.maxZ() || hi.getY() < b.minY() || lo.getY() > b.maxY()) continue;
                    // Row-major by room width: (z − minZ) × width + (x − minX). The bounds check
                    // guards against rooms whose arrays are shorter.
                    int i = (lo.getZ() - b.minZ()) * w + (lo.getX() - b.minX());
                    if (i >= 0 && i < r.blocks().length) {
                        r.blocks()[i] = -1;
                        if (r.heights() != null && i < r.heights().length) r.heights()[i] = -1;
                        if (r.pixels() != null && i < r.pixels().length) r.pixels()[i] = 0;
                    }
                }
            }
        }
    }

    /** La cellule sonde est-elle dans un secret encore scellé ? */
    public static boolean hiddenAt(MinecraftServer s, String owner, BlockPos pos) {
        // True when pos lies inside a pending secret's box grown by 1, on a hidden column, and
        // from one block below its bottom to one above its top.
        for (Ev e : data(s).list) {
            if (!e.type.equals("secret") || e.state != 0 || !e.owner.equals(owner)
                    || e.box == null || !e.box.inflatedBy(1).isInside(pos)) continue;
            for (int k = 0; k < e.extra.size(); k++) {
                BlockPos lo = e.extra.get(k);
                if (lo.getX() == pos.getX() && lo.getZ() == pos.getZ()
                        && pos.getY() >= lo.getY() - 1 && pos.getY() <= e.closed.get(k).getY() + 1)
                    return true;
            }
        }
        return false;
    }

    /** Mur fragile ou effondrement → la salle cachée derrière apparaît enfin sur la carte. */
    private static void reveal(ServerLevel lv, List<BlockPos> cells) {
        // Every pending wall or secret that shares at least one cell with the collapsed ones is
        // marked spent, so a wall knocked down by a switch can no longer be hit.
        MinecraftServer s = lv.getServer();
        Set<Long> set = new HashSet<>();
        for (BlockPos c : cells) set.add(c.asLong());
        boolean any = false;
        for (Ev e : data(s).list) {
            if (e.state != 0 || !(e.type.equals("secret") || e.type.equals("mur"))) continue;
            boolean hit = false;
            for (BlockPos c : e.cells)
                if (set.contains(c.asLong())) {
                    hit = true;
                    break;
                }
            if (!hit) continue;
            e.state = 1;
            any = true;
            // Secrets also get their rooms redrawn on the map.
            if (e.type.equals("secret")) unmask(lv, e);
        }
        if (any) changed(s);
    }

    /** Redessine sur la carte du donjon les salles que le secret recouvrait. */
    private static void unmask(ServerLevel lv, Ev e) {
        // The owner must be "d" followed by a number; "d12" gives dungeon 12. Any other owner
        // returns without touching a map.
        if (!e.owner.startsWith("d")) return;                 // seuls les donjons « dN » ont une carte
        int id;
        try { id = Integer.parseInt(e.owner.substring(1)); } catch (NumberFormatException x) { return; }
        for (NaturalDungeons.Dungeon dg : NaturalDungeons.all(lv.getServer())) {
            if (dg.id != id) continue;
            for (int i = 0; i < dg.map.size(); i++) {
                DungeonMap.Room r = dg.map.get(i);
                if (!r.box().intersects(e.box)) continue;
                // Every map room touching the secret's box is rendered again from the world, now
                // that the wall is open.
                byte[][] px = DungeonMap.render(lv, r.box());
                dg.map.set(i, new DungeonMap.Room(r.kind(), r.title(), r.box(), r.depth(),
                        r.parent(), px[0], px[1], DungeonMap.blocks(lv, r.box())));
            }
            NaturalDungeons.markDirty(lv.getServer());
            // The dungeon data is saved, every map tracker is invalidated, and the players nearby
            // are told.
            DungeonMapTracker.invalidateAll();
            tell(lv, e.box, "Une salle cachée apparaît sur la carte", ChatFormatting.GOLD);
        }
    }

    // ═════════════════════════════════════════════════════════════
    // Tick — fouilles, blocs projetés, nuages, pièges, arènes
    // ═════════════════════════════════════════════════════════════

    /** Nuage d'un piège à gaz : dégâts en plus du poison. */
    private record Cloud(ServerLevel lv, Vec3 at, long until) {}

    /**
     * Poison comes from the vanilla cloud. These entries add magic damage every 20 ticks for 80
     * ticks.
     */
    private static final List<Cloud> CLOUDS = new ArrayList<>();

    /**
     * Order per tick: digs, debris and clouds (the clouds only every 20th tick), then traps and
     * arenas every 4th tick, with arenas only every 8th.
     */
    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post e) {
        MinecraftServer s = e.getServer();
        long tick = s.getTickCount();
        // fouille à la pelle : ~1 s à tenir la pelle sur la dalle
        if (!DIGGING.isEmpty()) {
            for (Iterator<Map.Entry<UUID, long[]>> it = DIGGING.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<UUID, long[]> d = it.next();
                ServerPlayer sp = s.getPlayerList().getPlayer(d.getKey());
                // The dig is dropped when the player is offline or no longer holds a shovel.
                if (sp == null || !(sp.getMainHandItem().getItem() instanceof ShovelItem)) { it.remove(); continue; }
                ServerLevel lv = sp.serverLevel();
                BlockPos at = BlockPos.of(d.getValue()[0]);
                Ev ev = at(lv, at);
                // Also dropped when the cache is gone or spent, or the player is more than 6
                // blocks away (36 squared).
                if (ev == null || !ev.type.equals("cache") || ev.state != 0 || sp.distanceToSqr(at.getCenter()) > 36.0) { it.remove(); continue; }
                long age = lv.getGameTime() - d.getValue()[1];
                // Dust and sound every 5 ticks while digging.
                if (age % 5L == 0L) {
                    BlockState st = lv.getBlockState(at);
                    lv.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, st),
                            at.getX() + 0.5, at.getY() + 1.0, at.getZ() + 0.5, 6, 0.3, 0.05, 0.3, 0.05);
                    lv.playSound(null, at, SoundEvents.GRAVEL_HIT, SoundSource.BLOCKS,
                            0.8f, 0.7f + lv.random.nextFloat() * 0.2f);
                }
                // At 20 ticks the slab is set to air directly, and openCache places the chest in
                // the same cell.
                if (age < 20L) continue;                 // ~1 s de fouille pour dégager la dalle
                it.remove();
                lv.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, lv.getBlockState(at)),
                        at.getX() + 0.5, at.getY() + 0.8, at.getZ() + 0.5, 30, 0.4, 0.3, 0.4, 0.08);
                lv.playSound(null, at, SoundEvents.GRAVEL_BREAK, SoundSource.BLOCKS, 1f, 0.8f);
                lv.setBlock(at, Blocks.AIR.defaultBlockState(), 3);
                openCache(lv, ev, at, sp);
            }
        }
        // blocs projetés : gravité, puis disparition
        if (!FLYING.isEmpty())
            for (Iterator<Fly> it = FLYING.iterator(); it.hasNext(); ) {
                Fly f = it.next();
                // A display already gone, for example after a chunk unload, is simply forgotten.
                if (!f.e.isAlive()) {
                    it.remove();
                    continue;
                }
                long now = f.e.level().getGameTime();
                if (now >= f.until) {
                    if (f.e.level() instanceof ServerLevel lv)
                        lv.sendParticles(ParticleTypes.POOF, f.e.getX(), f.e.getY() + 0.5, f.e.getZ(), 4, 0.2, 0.2, 0.2, 0.01);
                    f.e.discard();
                    it.remove();
                } else {
                    // until is launch + 14, so age is the ticks since launch. Gravity subtracts
                    // 0.06 per tick: a kick of 0.35 rises until age 5 (0.05) and then falls.
                    long age = 14L - (f.until - now);
                    Vec3 v = f.vel.add(0, -0.06 * age, 0);
                    f.e.teleportTo(f.e.getX() + v.x, f.e.getY() + v.y, f.e.getZ() + v.z);
                }
            }
        // gaz : dégâts légers aux joueurs dans le nuage
        if (tick % 20L == 0L && !CLOUDS.isEmpty())
            for (Iterator<Cloud> it = CLOUDS.iterator(); it.hasNext(); ) {
                Cloud c = it.next();
                // Expired clouds are dropped. Live ones hurt non-creative players within 2.8
                // blocks of the plate centre.
                if (c.lv().getGameTime() > c.until()) {
                    it.remove();
                    continue;
                }
                for (ServerPlayer p : c.lv().players())
                    if (!p.isCreative() && !p.isSpectator() && p.position().distanceToSqr(c.at) < 2.8 * 2.8)
                        p.hurt(c.lv().damageSources().magic(), TrapDamage.of(p, 0.04f, 3f));
            }
        // Traps and arenas run every 4th tick.
        if (tick % 4L != 0L) return;                    // piège et arène : tous les 4 ticks
        Data d = data(s);
        if (d.list.isEmpty()) return;
        boolean dirty = false;
        for (Iterator<Ev> it = d.list.iterator(); it.hasNext(); ) {
            Ev ev = it.next();
            if (!ev.type.equals("piege") && !ev.type.equals("arene")) continue;
            ServerLevel lv = levelOf(s, ev.dim);
            // Events in unloaded chunks or unknown dimensions wait.
            if (lv == null || !lv.hasChunkAt(ev.pos)) continue;
            if (ev.type.equals("piege")) {
                BlockState st = lv.getBlockState(ev.pos);
                // If the plate is no longer there, its event is removed and saved away.
                if (!st.is(FoxBlocks.DART_PLATE.get())) {
                    it.remove();                      // la dalle a disparu
                    dirty = true;
                } else if (st.getValue(DartBlocks.Plate.POWERED) && lv.getGameTime() - ev.t > 30) {
                    ev.t = lv.getGameTime();          // recharge 1,5 s après déclenchement
                    fireTrap(lv, ev);
                }
            } else if (tick % 8L == 0L && arena(lv, ev)) {
                dirty = true;
            }
        }
        if (dirty) changed(s);
    }

    private static void fireTrap(ServerLevel lv, Ev ev) {
        // The target is the first non-creative player whose block lies within a squared block
        // distance of 2 from the plate. With nobody there, nothing fires.
        ServerPlayer target = null;
        for (ServerPlayer p : lv.players())
            if (!p.isCreative() && !p.isSpectator() && p.blockPosition().distSqr(ev.pos) <= 2) {
                target = p;
                break;
            }
        if (target == null) return;
        if (ev.effect == 1) {                       // nuage
            // The gas trap makes a 2.6-radius cloud that shrinks by 0.01 per tick for 90 ticks and
            // gives 60 ticks of poison, plus an 80-tick damage entry in CLOUDS.
            AreaEffectCloud cloud = new AreaEffectCloud(lv, ev.pos.getX() + 0.5, ev.pos.getY(), ev.pos.getZ() + 0.5);
            cloud.setRadius(2.6f);
            cloud.setDuration(90);
            cloud.setRadiusPerTick(-0.01f);
            cloud.addEffect(new MobEffectInstance(MobEffects.POISON, 60, 0));
            lv.addFreshEntity(cloud);
            CLOUDS.add(new Cloud(lv, Vec3.atCenterOf(ev.pos), lv.getGameTime() + 80));
            lv.playSound(null, ev.pos, SoundEvents.SPLASH_POTION_BREAK, SoundSource.BLOCKS, 1f, 0.6f);
            return;
        }
        // flèches : tirées depuis les murs autour du joueur, à hauteur d'yeux
        Vec3 eye = target.getEyePosition();
        List<Vec3> from = new ArrayList<>();
        // For each horizontal direction, scans 2 to 10 blocks at eye height for the first full
        // block. A wall found beyond 2 blocks yields a shooter just in front of it; a wall at 2 or
        // none within 10 yields none.
        for (Direction dir : Direction.Plane.HORIZONTAL)
            for (int r = 2; r <= 10; r++) {
                BlockPos q = BlockPos.containing(eye.x + dir.getStepX() * r, eye.y, eye.z + dir.getStepZ() * r);
                if (lv.getBlockState(q).isCollisionShapeFullBlock(lv, q)) {
                    if (r > 2) from.add(new Vec3(eye.x + dir.getStepX() * (r - 0.6), eye.y, eye.z + dir.getStepZ() * (r - 0.6)));
                    break;                          // premier mur : trop proche, pas de tireur de ce côté
                }
            }
        Collections.shuffle(from, new Random(lv.random.nextLong()));
        // At most 3 arrows from shuffled shooters, aimed at the eye with speed 1.8 and spread 1.5.
        // They cannot be picked up and carry the "faille_dart" tag.
        for (int i = 0; i < Math.min(3, from.size()); i++) {
            Vec3 o = from.get(i);
            Arrow a = new Arrow(lv, o.x, o.y, o.z, new ItemStack(Items.ARROW), null);
            Vec3 dv = eye.subtract(o);
            a.shoot(dv.x, dv.y, dv.z, 1.8f, 1.5f);   // léger écart
            a.pickup = AbstractArrow.Pickup.DISALLOWED;
            a.addTag("faille_dart");
            lv.addFreshEntity(a);
            lv.playSound(null, BlockPos.containing(o), SoundEvents.DISPENSER_LAUNCH, SoundSource.BLOCKS, 1f, 1.2f);
        }
        // With no shooter found, the trap plays a dry click instead.
        if (from.isEmpty())
            lv.playSound(null, ev.pos, SoundEvents.DISPENSER_FAIL, SoundSource.BLOCKS, 0.6f, 1f);
    }

    /** Une boucle d'arène : détecter les joueurs, gérer les 3 vagues. true → à sauvegarder. */
    private static boolean arena(ServerLevel lv, Ev ev) {
        // Finished arenas and arenas without a box are ignored. The inner box drops the outer x/z
        // ring, so a player standing in a doorway does not start the fight.
        if (ev.state == 3 || ev.box == null) return false;
        BoundingBox in = new BoundingBox(ev.box.minX() + 1, ev.box.minY(), ev.box.minZ() + 1,
                ev.box.maxX() - 1, ev.box.maxY(), ev.box.maxZ() - 1);
        List<ServerPlayer> inside = new ArrayList<>();
        for (ServerPlayer p : lv.players())
            if (!p.isCreative() && !p.isSpectator() && p.isAlive() && in.isInside(p.blockPosition())) inside.add(p);
        long now = lv.getGameTime();
        // The first step inside bars the doors and starts wave 1, sized by the number of players
        // inside.
        if (ev.state == 0) {                          // en attente du premier pas
            if (inside.isEmpty()) return false;
            closeArena(lv, ev);
            ev.wave = 1;
            spawnWave(lv, ev, inside.size());
            ev.state = 1;
            ev.t = now;
            for (ServerPlayer p : inside)
                p.displayClientMessage(Component.literal("Arène ! Survis à 3 vagues").withStyle(ChatFormatting.RED), true);
            lv.playSound(null, ev.pos, SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 1.5f, 1f);
            return true;
        }
        // ev.state == 1 : combat en cours
        if (inside.isEmpty()) {
            // If the arena stays empty for 600 ticks (30 s), the mobs are removed, the bars
            // lifted, and it returns to waiting.
            if (now - ev.t > 600) {                   // abandonné 30 s → on réinitialise
                discardSpawned(lv, ev);
                openArena(lv, ev, false);
                ev.state = 0;
                ev.wave = 0;
                return true;
            }
            return false;
        }
        // Refreshes the empty-arena timer while someone is inside.
        ev.t = now;
        // Bars any door cells that have become air again. closeArena skips cells already barred
        // and cells occupied by a player.
        if (!ev.closed.isEmpty() || ev.state != 0) closeArena(lv, ev);   // portes rouvertes → on barre
        // Mobs that are dead or no longer found in the level count as cleared.
        ev.spawned.removeIf(u -> {
            Entity x = lv.getEntity(u);
            return x == null || !x.isAlive();
        });
        if (!ev.spawned.isEmpty()) return false;       // la vague n'est pas nettoyée
        // Once wave 3 is cleared, the doors open with sound, a chest appears near the centre, and
        // state 3 makes the arena final.
        if (ev.wave >= 3) {                           // arène terminée
            openArena(lv, ev, true);
            BlockPos c = cacheFloorNear(lv, ev.box);
            if (c != null) placeChest(lv, c, Direction.NORTH, ev.table, ev.style, false);
            for (ServerPlayer p : inside)
                p.displayClientMessage(Component.literal("Arène terminée ! Les portes se rouvrent").withStyle(ChatFormatting.GOLD), true);
            lv.playSound(null, ev.pos, SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1f, 1f);
            ev.state = 3;
            return true;
        }
        // Otherwise the next wave starts at once.
        ev.wave++;
        spawnWave(lv, ev, inside.size());
        for (ServerPlayer p : inside)
            p.displayClientMessage(Component.literal("Vague " + ev.wave + " / 3").withStyle(ChatFormatting.RED), true);
        return true;
    }

    private static void spawnWave(ServerLevel lv, Ev ev, int players) {
        // Mob count is 2 + wave + 1 per extra player: wave 1 alone gives 3, and wave 3 with 3
        // players gives 7. Spots within 3 blocks of a player are rejected, and 60 tries cap the
        // loop, so a wave can come out smaller.
        int n = 2 + ev.wave + Math.max(0, players - 1);
        for (int i = 0, tries = 0; i < n && tries < 60; tries++) {
            BlockPos at = floorIn(lv, ev.box, lv.random);
            if (at == null) continue;
            boolean near = false;
            for (ServerPlayer p : lv.players())
                if (p.blockPosition().distSqr(at) < 9) {
                    near = true;
                    break;
                }
            if (near) continue;
            // Only the first mob of wave 3 is elite.
            Mob m = spawnMob(lv, at, ev.mobs, ev.lvl, ev.wave == 3 && i == 0, ev.tag, lv.random);
            if (m == null) continue;
            m.addTag("donjon_arene");
            Player t = lv.getNearestPlayer(m, 32);
            if (t != null && !t.isCreative()) m.setTarget(t);
            lv.sendParticles(ParticleTypes.LARGE_SMOKE, at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5, 10, 0.3, 0.5, 0.3, 0.01);
            ev.spawned.add(m.getUUID());
            i++;
        }
    }

    private static BlockPos floorIn(ServerLevel lv, BoundingBox b, RandomSource rnd) {
        // Picks a random inner column and returns its lowest cell with air at head height over a
        // sturdy floor, or null.
        if (b.getXSpan() < 3 || b.getZSpan() < 3) return null;
        int x = b.minX() + 1 + rnd.nextInt(b.getXSpan() - 2);
        int z = b.minZ() + 1 + rnd.nextInt(b.getZSpan() - 2);
        for (int y = b.minY() + 1; y < b.maxY(); y++) {
            BlockPos p = new BlockPos(x, y, z);
            if (lv.getBlockState(p).isAir() && lv.getBlockState(p.above()).isAir()
                    && lv.getBlockState(p.below()).isFaceSturdy(lv, p.below(), Direction.UP)) return p;
        }
        return null;
    }

    private static BlockPos cacheFloorNear(ServerLevel lv, BoundingBox b) {
        // Squares of radius 0 to 4 around the centre, the lowest air cell over a sturdy face
        // first. The inner cells are checked again as the radius grows.
        BlockPos c = b.getCenter();
        for (int r = 0; r < 5; r++)
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++)
                    for (int y = b.minY() + 1; y < b.maxY(); y++) {
                        BlockPos p = new BlockPos(c.getX() + dx, y, c.getZ() + dz);
                        if (lv.getBlockState(p).isAir()
                                && lv.getBlockState(p.below()).isFaceSturdy(lv, p.below(), Direction.UP)) return p;
                    }
        return null;
    }

    private static void closeArena(ServerLevel lv, Ev ev) {
        boolean any = false;
        // Bars only air cells with no player in them and records each in closed, so openArena
        // removes only bars it placed.
        for (BlockPos c : ev.cells)
            if (!ev.closed.contains(c) && lv.getBlockState(c).isAir()
                    && lv.getEntitiesOfClass(Player.class, new AABB(c)).isEmpty()) {
                lv.setBlock(c, Blocks.IRON_BARS.defaultBlockState(), 3);
                ev.closed.add(c.immutable());
                any = true;
            }
        if (any) lv.playSound(null, ev.cells.get(0), SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 1.2f, 0.6f);
    }

    private static void openArena(ServerLevel lv, Ev ev, boolean sound) {
        // A cell is cleared only if it still holds iron bars. closed is emptied in every case.
        for (BlockPos c : ev.closed)
            if (lv.getBlockState(c).is(Blocks.IRON_BARS)) {
                lv.setBlock(c, Blocks.AIR.defaultBlockState(), 3);
                if (sound) lv.sendParticles(ParticleTypes.CLOUD, c.getX() + 0.5, c.getY() + 0.5, c.getZ() + 0.5, 2, 0.2, 0.2, 0.2, 0.01);
            }
        if (sound && !ev.closed.isEmpty())
            lv.playSound(null, ev.closed.get(0), SoundEvents.IRON_DOOR_OPEN, SoundSource.BLOCKS, 1.2f, 0.6f);
        ev.closed.clear();
    }

    private static void discardSpawned(ServerLevel lv, Ev ev) {
        // Only mobs currently found in the level are discarded, and the list is cleared in any
        // case.
        for (UUID u : ev.spawned) {
            Entity x = lv.getEntity(u);
            if (x != null) x.discard();
        }
        ev.spawned.clear();
    }

    // ═════════════════════════════════════════════════════════════
    // Camp du donjon — réapparition à l'entrée
    // ═════════════════════════════════════════════════════════════

    /** Joueur dans un donjon ouvert → id du donjon. */
    private static final Map<UUID, Integer> IN_DUNGEON = new HashMap<>();
    /** À faire réapparaître à l'entrée au prochain respawn. */
    private static final Map<UUID, Integer> RESPAWN_AT = new HashMap<>();
    /**
     * A per-theme cache of the "feu" setting, flushed once a wall-clock minute has passed.
     */
    private static final Map<String, Boolean> FEU = new HashMap<>();
    private static long feuAt;

    /** Réglage « feu » du projet du thème (vrai par défaut), gardé une minute. */
    private static boolean feu(MinecraftServer s, String theme) {
        long now = System.currentTimeMillis();
        if (now - feuAt > 60_000) { FEU.clear(); feuAt = now; }
        return FEU.computeIfAbsent(theme, t -> {
            JsonObject p = Projets.ofDungeon(Projets.readAll(s), t);
            JsonObject r = p != null && p.has("reglages") && p.get("reglages").isJsonObject()
                    ? p.getAsJsonObject("reglages") : null;
            return on(r, "feu", true);
        });
    }

    /** ~1 s : suivre qui est dans un donjon OUVERT. */
    @SubscribeEvent
    public static void onCampTick(ServerTickEvent.Post e) {
        MinecraftServer s = e.getServer();
        // Runs once a second, on tick offset 7.
        if (s.getTickCount() % 20 != 7) return;
        // inscrit les joueurs présents dans un donjon ouvert
        for (NaturalDungeons.Dungeon dg : NaturalDungeons.all(s)) {
            // Players are enrolled within 2 blocks of an open dungeon's bounds.
            if (dg.bounds == null || !dg.state.equals("OPEN")) continue;
            ServerLevel lv = NaturalDungeons.levelOf(s, dg);
            for (ServerPlayer p : lv.players())
                if (!p.isSpectator() && !p.isCreative() && p.isAlive()
                        && dg.bounds.inflatedBy(2).isInside(p.blockPosition()))
                    IN_DUNGEON.put(p.getUUID(), dg.id);
        }
        // Players leave the map beyond 24 blocks, in another dimension, when offline or when the
        // dungeon is no longer open. Dead players are kept until they respawn.
        IN_DUNGEON.entrySet().removeIf(x -> {
            ServerPlayer sp = s.getPlayerList().getPlayer(x.getKey());
            if (sp == null) return true;                    // déconnecté
            if (!sp.isAlive()) return false;                // mort : on attend le respawn
            NaturalDungeons.Dungeon dg = NaturalDungeons.get(s, x.getValue());
            return dg == null || dg.bounds == null || !dg.state.equals("OPEN")
                    || !dg.bounds.inflatedBy(24).isInside(sp.blockPosition())   // sorti de la zone
                    || sp.level() != NaturalDungeons.levelOf(s, dg);            // autre dimension
        });
    }

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent e) {
        // A death inside a tracked dungeon remembers which dungeon it was.
        if (!(e.getEntity() instanceof ServerPlayer sp) || !IN_DUNGEON.containsKey(sp.getUUID())) return;
        RESPAWN_AT.put(sp.getUUID(), IN_DUNGEON.get(sp.getUUID()));
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
        // Leaving the End is ignored, and remove() makes each entry single-use.
        if (!(e.getEntity() instanceof ServerPlayer sp) || e.isEndConquered()) return;
        Integer id = RESPAWN_AT.remove(sp.getUUID());
        if (id == null) return;                           // mort normale (pas en donjon) : vanilla
        NaturalDungeons.Dungeon dg = NaturalDungeons.get(sp.server, id);
        // No change unless the dungeon is still open, has an anchor, and its theme's "feu" setting
        // is on.
        if (dg == null || !dg.state.equals("OPEN") || dg.anchor == null
                || !feu(sp.server, dg.theme)) return;
        ServerLevel lv = NaturalDungeons.levelOf(sp.server, dg);
        // Starts 2 blocks out from the entrance and scans heights from 3 above to 5 below for air
        // at body height on a sturdy floor. Failing that, the anchor itself is used.
        Direction out = dg.facing == null ? Direction.NORTH : dg.facing.getOpposite();
        BlockPos base = dg.anchor.relative(out, 2);
        BlockPos spot = null;                            // sol ferme devant l'entrée
        for (int dy = 3; dy >= -5 && spot == null; dy--) {
            BlockPos q = base.above(dy);
            if (lv.getBlockState(q).isAir() && lv.getBlockState(q.above()).isAir()
                    && lv.getBlockState(q.below()).isFaceSturdy(lv, q.below(), Direction.UP)) spot = q;
        }
        if (spot == null) spot = dg.anchor;
        final BlockPos at = spot;
        // Queued so the teleport happens after the respawn itself, with the player turned to face
        // the door.
        sp.server.execute(() -> {
            sp.teleportTo(lv, at.getX() + 0.5, at.getY(), at.getZ() + 0.5,
                    out.getOpposite().toYRot(), 0f);     // le visage vers la porte
            sp.displayClientMessage(Component.literal("Tu reprends ton souffle à l'entrée du donjon")
                    .withStyle(ChatFormatting.GOLD), true);
        });
    }

    // ═════════════════════════════════════════════════════════════
    // Démarrage — les arènes laissées en suspens se rouvrent
    // ═════════════════════════════════════════════════════════════

    @SubscribeEvent
    public static void onStarted(ServerStartedEvent e) {
        // The index is rebuilt on the next lookup, and the memory-only debris and cloud lists
        // start empty.
        indexed = false;
        FLYING.clear();
        CLOUDS.clear();
        boolean dirty = false;
        for (Ev ev : data(e.getServer()).list) {
            // Arenas interrupted mid-fight are reset: loaded mobs removed, bars lifted, and state
            // and wave back to 0.
            if (!ev.type.equals("arene") || ev.state == 0 || ev.state == 3) continue;
            ServerLevel lv = levelOf(e.getServer(), ev.dim);
            if (lv == null) continue;
            discardSpawned(lv, ev);
            openArena(lv, ev, false);
            ev.state = 0;
            ev.wave = 0;
            dirty = true;
        }
        if (dirty) data(e.getServer()).setDirty();
    }
}
