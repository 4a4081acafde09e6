/*
 * Keeps the intro dimension's eight playable islands restorable by copying terrain back from
 * island 8, which serves as the template. Block events in the intro dimension record the chunks
 * they touch in DIRTY, keyed by island and stored relative to that island's x origin. DIRTY is
 * written to a JSON file in the world folder whenever it has changed, checked every 200 ticks.
 * When an island empties (left) or resetNow is called, the island enters PENDING; the server tick
 * then starts a single Job that copies one queued chunk per tick from the template. Once the queue
 * drains, the job removes entities, regenerates the island's dungeons and forgets its dirty
 * chunks, and only one job runs at a time across all islands.
 */
package com.dornetor.mod.intro;

import com.dornetor.mod.dungeon.NaturalDungeons;
import com.dornetor.mod.entity.npc.FoxNpcEntity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "foxdeathmod")
public final class IntroReset {

    private IntroReset() {
    }

    /**
     * Each island's resettable square in island-relative coordinates spans x and z from -320 to
     * 320. That is the same area as chunks -20..19 queued by repair, and both step and finish use
     * it.
     */
    private static final int X0 = -320;
    private static final int Z0 = -320;
    private static final int N = 640;
    private static final int YMIN = 0;
    /**
     * Highest Y copied by step, inclusive; finish's entity box reaches 60 blocks above it.
     */
    private static final int YMAX = 160;

    // Area (minX, minZ, maxX, maxZ) whose chunks are always reset
    private static final int[] ALWAYS = {-24, 80, 72, 116};

    /**
     * Island index to the set of packed ChunkPos longs touched since that island's last reset,
     * with chunk x measured from IntroIslands.ox(island).
     */
    private static final Map<Integer, Set<Long>> DIRTY = new HashMap<>();
    /**
     * Islands whose job has been created and has not yet finished.
     */
    private static final Set<Integer> BUSY = new HashSet<>();
    /**
     * Island index to the wall-clock millisecond at which its reset may start; 0 means as soon as
     * no job is running.
     */
    private static final Map<Integer, Long> PENDING = new HashMap<>();
    /**
     * Set once the first load attempt has run, successful or not, so the file is read at most once
     * per server run.
     */
    private static boolean loaded;
    /**
     * Raised when DIRTY gains or loses entries; onTick uses it to decide whether to save.
     */
    private static boolean dirtySave;
    /**
     * The single running reset or repair, advanced one chunk per tick by onTick.
     */
    private static Job job;

    /**
     * Counts an island as busy both while its job runs and while it waits in PENDING.
     */
    public static boolean busy(int island) {
        return BUSY.contains(island) || PENDING.containsKey(island);
    }

    private static boolean intro(LevelAccessor lv) {
        return lv instanceof ServerLevel s && s.dimension().equals(IntroSequence.DIM);
    }

    /**
     * Islands are 20480 blocks wide and centred on multiples of 20480. For example, x=0 gives 0,
     * x=10240 gives 1, x=-10241 gives -1, and anything from island 8 onward also returns -1.
     */
    static int islandAt(int x) {
        int i = Math.floorDiv(x + 10240, 20480);
        return (i >= 0 && i < 8) ? i : -1;
    }

    /**
     * With around false only the block's own chunk is recorded; with true the 3x3 chunks around it
     * are recorded. The shift floors negative offsets, so lx=-1 lands in chunk -1.
     */
    private static void mark(MinecraftServer s, BlockPos p, boolean around) {
        int i = islandAt(p.getX());
        if (i < 0) {
            return;
        }
        load(s);
        int lx = p.getX() - IntroIslands.ox(i);
        int cx = lx >> 4;
        int cz = p.getZ() >> 4;
        Set<Long> set = DIRTY.computeIfAbsent(i, k -> new HashSet<>());
        int r = around ? 1 : 0;
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                // add returns true only for a chunk not yet recorded, so repeated edits in the
                // same chunk do not force another save.
                if (set.add(ChunkPos.asLong(cx + dx, cz + dz))) {
                    dirtySave = true;
                }
            }
        }
    }

    /**
     * Breaking a log or leaf block marks the surrounding 3x3 chunks, while any other block marks
     * only its own chunk.
     */
    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent e) {
        if (!(intro(e.getLevel()) && e.getLevel() instanceof ServerLevel s)) {
            return;
        }
        BlockState st = e.getState();
        mark(s.getServer(), e.getPos(), st.is(BlockTags.LOGS) || st.is(BlockTags.LEAVES));
    }

    /**
     * Placing a block that carries a fluid marks the 3x3 neighbourhood, since the fluid can flow
     * into adjacent chunks.
     */
    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent e) {
        if (!(intro(e.getLevel()) && e.getLevel() instanceof ServerLevel s)) {
            return;
        }
        mark(s.getServer(), e.getPos(), !e.getPlacedBlock().getFluidState().isEmpty());
    }

    /**
     * Marks only the chunk of the block a fluid produced.
     */
    @SubscribeEvent
    public static void onFluid(BlockEvent.FluidPlaceBlockEvent e) {
        if (!(intro(e.getLevel()) && e.getLevel() instanceof ServerLevel s)) {
            return;
        }
        mark(s.getServer(), e.getPos(), false);
    }

    /**
     * A container marks its own chunk so its contents are restored, and the early return means
     * tools used on a container mark nothing more. Buckets, flint and steel, bone meal, hoes,
     * shovels and axes mark the 3x3 neighbourhood.
     */
    @SubscribeEvent
    public static void onUse(PlayerInteractEvent.RightClickBlock e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || !intro(p.level())) {
            return;
        }
        if (p.level().getBlockEntity(e.getPos()) instanceof Container) {
            mark(p.server, e.getPos(), false);
            return;
        }
        ItemStack it = e.getItemStack();
        if (it.getItem() instanceof BucketItem
                || it.is(Items.FLINT_AND_STEEL)
                || it.is(Items.BONE_MEAL)
                || it.getItem() instanceof HoeItem
                || it.getItem() instanceof ShovelItem
                || it.getItem() instanceof AxeItem) {
            mark(p.server, e.getPos(), true);
        }
    }

    /**
     * Each affected block is marked singly; mark skips chunks that are already recorded.
     */
    @SubscribeEvent
    public static void onExplode(ExplosionEvent.Detonate e) {
        if (!(intro(e.getLevel()) && e.getLevel() instanceof ServerLevel s)) {
            return;
        }
        for (BlockPos p : e.getAffectedBlocks()) {
            mark(s.getServer(), p, false);
        }
    }

    /**
     * Schedules a reset 20 s ahead only when the island has no players; calling it again pushes
     * the due time back.
     */
    static void left(MinecraftServer s, int island) {
        if (IntroIslands.occupancy(s, null)[island] > 0) {
            return;
        }
        PENDING.put(island, System.currentTimeMillis() + 20_000L);
        LogUtils.getLogger().info("[Intro] île {} vide : remise à zéro dans 20 s", island);
    }

    /**
     * The due time of 0 makes the entry eligible on the next tick. No running job is checked here,
     * so the entry simply waits in PENDING until that job ends.
     */
    public static String resetNow(MinecraftServer s, int island) {
        if (island < 0 || island >= 8) {
            return "île inconnue";
        }
        if (IntroIslands.occupancy(s, null)[island] > 0) {
            return "des joueurs sont encore sur l'île " + island;
        }
        if (BUSY.contains(island)) {
            return "remise déjà en cours";
        }
        PENDING.put(island, 0L);
        return "île " + island + " : remise à zéro lancée";
    }

    /**
     * chunks holds island-relative chunk longs that step drains; total keeps the starting count
     * for the final log line.
     */
    private record Job(int island, ServerLevel lv, Deque<Long> chunks, int total, int yMin) {
    }

    // Island 8 is the untouched template that other islands are copied from
    public static boolean restoreFromTemplate(ServerLevel lv, NaturalDungeons.Dungeon dg) {
        // Restores only block states inside the dungeon's bounds; block entities and entities are
        // left as they are.
        if (dg == null || dg.bounds == null || !lv.dimension().equals(IntroSequence.DIM)) {
            return false;
        }
        int island = islandAt(dg.bounds.getCenter().getX());
        if (island < 0 || island == 8) {
            return false;
        }
        // Islands differ only in x, so the template block for (x, y, z) is (x + d, y, z).
        int d = IntroIslands.ox(8) - IntroIslands.ox(island);
        // Widened by 3 blocks on every side, then Y is clamped to the world's build limits.
        BoundingBox b = dg.bounds.inflatedBy(3);
        int minY = Math.max(lv.getMinBuildHeight(), b.minY());
        int maxY = Math.min(lv.getMaxBuildHeight() - 1, b.maxY());
        BlockPos.MutableBlockPos from = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos to = new BlockPos.MutableBlockPos();
        int n = 0;
        // Loads every target chunk and its template counterpart before any block is read or
        // written.
        for (int cx = b.minX() >> 4; cx <= b.maxX() >> 4; cx++) {
            for (int cz = b.minZ() >> 4; cz <= b.maxZ() >> 4; cz++) {
                lv.getChunk(cx, cz);
                lv.getChunk((cx * 16 + d) >> 4, cz);
            }
        }
        for (int x = b.minX(); x <= b.maxX(); x++) {
            for (int z = b.minZ(); z <= b.maxZ(); z++) {
                for (int y = minY; y <= maxY; y++) {
                    from.set(x + d, y, z);
                    to.set(x, y, z);
                    BlockState want = lv.getBlockState(from);
                    // BlockState instances are shared per state, so an identity check finds
                    // changed blocks; only those are written and counted in n.
                    if (lv.getBlockState(to) != want) {
                        // Sends the change to clients without triggering neighbour shape updates,
                        // so copied blocks keep the template's exact states.
                        lv.setBlock(to, want, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                        n++;
                    }
                }
            }
        }
        LogUtils.getLogger().info("[Intro] donjon #{} : terrain remis depuis l'île modèle ({} blocs)", dg.id, n);
        return true;
    }

    /**
     * Copies from y=25 upward, leaving lower terrain untouched.
     */
    public static String repairSurface(MinecraftServer s, int island) {
        return repair(s, island, 25);
    }

    /**
     * Copies from y=-20 upward, reaching below the y=0 start used by ordinary resets.
     */
    public static String repairFull(MinecraftServer s, int island) {
        return repair(s, island, -20);
    }

    /**
     * Queues every chunk of the island square whether dirty or not: 40 by 40 gives 1600 chunks. At
     * one chunk per tick that is about 80 s, which is the figure in the returned message.
     */
    private static String repair(MinecraftServer s, int island, int yMin) {
        if (island < 0 || island >= 8) {
            return "île inconnue";
        }
        if (IntroIslands.occupancy(s, null)[island] > 0) {
            return "des joueurs sont encore sur l'île " + island;
        }
        // Unlike resetNow, refuses while any job is running on any island.
        if (job != null || BUSY.contains(island)) {
            return "une remise est déjà en cours";
        }
        ServerLevel lv = s.getLevel(IntroSequence.DIM);
        if (lv == null) {
            return "monde de l'intro introuvable";
        }
        Deque<Long> all = new ArrayDeque<>();
        for (int cx = -20; cx < 20; cx++) {
            for (int cz = -20; cz < 20; cz++) {
                all.add(ChunkPos.asLong(cx, cz));
            }
        }
        BUSY.add(island);
        job = new Job(island, lv, all, all.size(), yMin);
        LogUtils.getLogger().info("[Intro] île {} : réparation de la surface ({} tronçons)", island, all.size());
        return "île " + island + " : réparation de la surface lancée (" + all.size() + " tronçons, un par tick, ~"
                + (all.size() / 20) + " s)";
    }

    /**
     * Saving, then the running job, then pending resets, all share one tick. A running job uses
     * the whole tick, so due resets wait until it ends.
     */
    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post e) {
        MinecraftServer s = e.getServer();
        // 200 ticks is 10 s at the normal 20 ticks per second.
        if (dirtySave && s.getTickCount() % 200 == 0) {
            save(s);
        }
        if (job != null) {
            step(s);
            return;
        }
        if (PENDING.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<Integer, Long>> it = PENDING.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Long> en = it.next();
            if (en.getValue() > now) {
                continue;
            }
            // The entry is removed before the occupancy check, so an island found occupied is
            // dropped rather than rescheduled; left must queue it again.
            it.remove();
            int island = en.getKey();
            if (IntroIslands.occupancy(s, null)[island] > 0) {
                continue;
            }
            // Starts only one job per tick and returns. Other due entries stay in PENDING and are
            // picked up after this job finishes.
            start(s, island);
            return;
        }
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent e) {
        if (dirtySave) {
            save(e.getServer());
        }
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent e) {
        DIRTY.clear();
        BUSY.clear();
        PENDING.clear();
        job = null;
        loaded = false;
        dirtySave = false;
    }

    /**
     * Resets the dirty chunks plus the ALWAYS area, from y=0. ALWAYS gives chunk x -2..4 and z
     * 5..7, so 21 chunks are added even to an untouched island.
     */
    private static void start(MinecraftServer s, int island) {
        ServerLevel lv = s.getLevel(IntroSequence.DIM);
        if (lv == null) {
            return;
        }
        load(s);
        // A copy, so marks made while the job runs go into DIRTY, which finish then clears for
        // this island.
        Set<Long> set = new HashSet<>(DIRTY.getOrDefault(island, java.util.Set.of()));
        for (int x = ALWAYS[0] >> 4; x <= ALWAYS[2] >> 4; x++) {
            for (int z = ALWAYS[1] >> 4; z <= ALWAYS[3] >> 4; z++) {
                set.add(ChunkPos.asLong(x, z));
            }
        }
        BUSY.add(island);
        job = new Job(island, lv, new ArrayDeque<>(set), set.size(), 0);
        LogUtils.getLogger().info("[Intro] île {} : remise à zéro de {} tronçons", island, set.size());
    }

    private static void step(MinecraftServer s) {
        Job j = job;
        Long c = j.chunks.poll();
        // An empty queue is noticed on the tick after the last chunk was copied; finish runs once
        // and job is cleared.
        if (c == null) {
            finish(s, j);
            job = null;
            return;
        }
        int cx = ChunkPos.getX(c);
        int cz = ChunkPos.getZ(c);
        int dst = IntroIslands.ox(j.island);
        int src = IntroIslands.ox(8);
        int bx = cx << 4;
        int bz = cz << 4;
        // Chunks outside the island square are skipped but still use up their tick.
        if (bx + 15 < X0 || bx > X0 + N || bz + 15 < Z0 || bz > Z0 + N) {
            return;
        }
        BlockPos.MutableBlockPos from = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos to = new BlockPos.MutableBlockPos();
        // Loads both the template chunk and the target chunk before the block loop.
        j.lv.getChunk((bx + src) >> 4, bz >> 4);
        j.lv.getChunk((bx + dst) >> 4, bz >> 4);
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                for (int y = j.yMin(); y <= YMAX; y++) {
                    from.set(bx + src + x, y, bz + z);
                    to.set(bx + dst + x, y, bz + z);
                    BlockState want = j.lv.getBlockState(from);
                    BlockState now = j.lv.getBlockState(to);
                    BlockEntity be = j.lv.getBlockEntity(from);
                    // Nothing is done when states match and neither position holds a block entity.
                    if (want == now && be == null && j.lv.getBlockEntity(to) == null) {
                        continue;
                    }
                    if (want != now) {
                        j.lv.setBlock(to, want, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
                    }
                    // The template block entity's saved data is loaded into the target's block
                    // entity, which setBlock created or which was already there, so container
                    // contents match the template.
                    if (be != null) {
                        CompoundTag tag = be.saveWithFullMetadata(j.lv.registryAccess());
                        BlockEntity nb = j.lv.getBlockEntity(to);
                        if (nb != null) {
                            nb.loadWithComponents(tag, j.lv.registryAccess());
                            nb.setChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes every entity except players and FoxNpcEntity from the island square, between y=-10
     * and YMAX+60. It then resets each intro dungeon whose centre lies on this island.
     */
    private static void finish(MinecraftServer s, Job j) {
        int ox = IntroIslands.ox(j.island);
        AABB box = new AABB(ox + X0, -10, Z0, ox + X0 + N, YMAX + 60, Z0 + N);
        int gone = 0;
        for (Entity en : j.lv.getEntities((Entity) null, box,
                other -> !(other instanceof ServerPlayer) && !(other instanceof FoxNpcEntity))) {
            en.discard();
            gone++;
        }
        int dg = 0;
        for (NaturalDungeons.Dungeon d : NaturalDungeons.all(s)) {
            if (d.bounds != null
                    && "foxdeathmod:intro".equals(d.dim)
                    && islandAt(d.bounds.getCenter().getX()) == j.island) {
                NaturalDungeons.reset(j.lv, d);
                dg++;
            }
        }
        // The dirty set is cleared and saved before BUSY is released, so the island never shows as
        // idle with stale chunks.
        DIRTY.remove(j.island);
        dirtySave = true;
        save(s);
        BUSY.remove(j.island);
        LogUtils.getLogger().info(
                "[Intro] île {} remise à zéro : {} tronçons, {} entités retirées, {} donjon(s) régénéré(s)",
                j.island, j.total, gone, dg);
    }

    /**
     * The file is a JSON object keyed by island number, each value an array of packed chunk longs.
     */
    private static Path file(MinecraftServer s) {
        return s.getWorldPath(LevelResource.ROOT).resolve("dornetor_intro_remise.json");
    }

    /**
     * On a malformed file the error is logged and any islands parsed before it stay in DIRTY; a
     * missing file leaves DIRTY empty.
     */
    private static void load(MinecraftServer s) {
        if (loaded) {
            return;
        }
        loaded = true;
        try {
            Path f = file(s);
            if (!Files.exists(f)) {
                return;
            }
            JsonObject o = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> en : o.entrySet()) {
                Set<Long> set = new HashSet<>();
                for (JsonElement v : en.getValue().getAsJsonArray()) {
                    set.add(v.getAsLong());
                }
                DIRTY.put(Integer.parseInt(en.getKey()), set);
            }
        } catch (Exception ex) {
            LogUtils.getLogger().warn("[Intro] remises à zéro illisibles : {}", ex.toString());
        }
    }

    /**
     * The flag is cleared before writing, so a failed write is logged and not retried until DIRTY
     * changes again.
     */
    private static void save(MinecraftServer s) {
        dirtySave = false;
        try {
            JsonObject o = new JsonObject();
            for (Map.Entry<Integer, Set<Long>> en : DIRTY.entrySet()) {
                JsonArray a = new JsonArray();
                for (long v : en.getValue()) {
                    a.add(v);
                }
                o.add(String.valueOf(en.getKey()), a);
            }
            Files.writeString(file(s), o.toString(), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            LogUtils.getLogger().warn("[Intro] remises à zéro non enregistrées : {}", ex.toString());
        }
    }

    /**
     * One line per island 0..7. A running reset is reported in preference to a scheduled one.
     */
    public static List<String> summary(MinecraftServer s) {
        load(s);
        List<String> out = new ArrayList<>();
        int[] occ = IntroIslands.occupancy(s, null);
        for (int i = 0; i < 8; i++) {
            out.add("île " + i + " : " + occ[i] + " joueur(s), "
                    + DIRTY.getOrDefault(i, java.util.Set.of()).size() + " tronçon(s) à remettre"
                    + (BUSY.contains(i) ? " (remise en cours)"
                    : (PENDING.containsKey(i) ? " (remise prévue)" : "")));
        }
        return out;
    }
}
