/*
 * Scatters small patches of mod crops through the world as chunks are prepared. plan rolls CHANCE
 * once per chunk, picks a spot and a crop kind suited to its climate, and tries up to ten nearby
 * columns to plant 2 to 4 plants. A spot is planted at once when the chunk is a loaded LevelChunk;
 * otherwise it waits in QUEUE, which onServerTick drains later after checking the ground again.
 * Every access to QUEUE synchronizes on it.
 */
package com.dornetor.mod.farming;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class WildCrops {

    /**
     * Chance per chunk, so on average about one chunk in 12.5 gets a patch.
     */
    public static final float CHANCE = 0.08f;

    private WildCrops() {}

    /**
     * Keeps short kinds of form NORMAL, TUBER or BUSH, and never jute, hemp or cotton; a null zone
     * drops the climate test, so every such kind qualifies.
     */
    static List<CropKind> candidates(CropClimate.Zone zone) {
        List<CropKind> out = new ArrayList<>();
        for (CropKind k : CropKind.values()) {
            if (k.tall) continue;
            if (k == CropKind.JUTE || k == CropKind.HEMP || k == CropKind.COTTON) continue;
            if (k.form != CropKind.Form.NORMAL && k.form != CropKind.Form.TUBER
                    && k.form != CropKind.Form.BUSH) continue;
            if (zone != null && !CropClimate.zones(k).contains(zone)) continue;
            out.add(k);
        }
        return out;
    }

    public static void plan(ServerLevel level, ChunkAccess chunk, RandomSource random) {
        if (random.nextFloat() >= CHANCE) return;

        ChunkPos pos = chunk.getPos();
        // x0 and z0 fall in 3..12, so the later offset of up to 2 each way stays inside columns
        // 1..14.
        int x0 = 3 + random.nextInt(10);
        int z0 = 3 + random.nextInt(10);
        // y0 is the first y above the top motion-blocking non-leaf block, used only as the height
        // of the climate sample point.
        int y0 = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x0, z0) + 1;

        BlockPos centre = new BlockPos(pos.getMinBlockX() + x0, y0, pos.getMinBlockZ() + z0);
        List<CropKind> ok = candidates(CropClimate.at(level, centre));
        // When no eligible kind suits the local zone, any eligible kind may be chosen instead.
        if (ok.isEmpty()) ok = candidates(null);
        if (ok.isEmpty()) return;
        CropKind kind = ok.get(random.nextInt(ok.size()));

        // Aims for 2 to 4 plants but stops after 10 tries, so a patch on poor ground can end up
        // smaller or empty.
        int n = 2 + random.nextInt(3);
        int planted = 0;
        for (int i = 0; i < 10 && planted < n; i++) {
            // Offset is -2..2 from the centre column, e.g. x0 = 3 gives x in 1..5.
            int x = Math.max(0, Math.min(15, x0 + random.nextInt(5) - 2));
            int z = Math.max(0, Math.min(15, z0 + random.nextInt(5) - 2));
            int y = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + 1;
            BlockPos p = new BlockPos(pos.getMinBlockX() + x, y, pos.getMinBlockZ() + z);
            if (!wildSoil(chunk.getBlockState(p.below()))) continue;
            BlockState here = chunk.getBlockState(p);
            // Only air, short grass or fern may be replaced, so a plant never overwrites other
            // blocks.
            if (!here.isAir() && !here.is(Blocks.SHORT_GRASS) && !here.is(Blocks.FERN)) continue;
            // Planting goes direct only when the chunk is a full LevelChunk the level reports as
            // present; otherwise the spot is queued with its rotation already rolled.
            if (chunk instanceof LevelChunk && level.hasChunkAt(p)) {
                place(level, p, kind, random.nextInt(4));
            } else {
                synchronized (QUEUE) {
                    QUEUE.add(new Pending(level.dimension(), p, kind, random.nextInt(4)));
                }
            }
            // Queued spots also count, even though onServerTick may later discard them.
            planted++;
        }
    }

    public static boolean wildSoil(BlockState below) {
        return below.is(Blocks.GRASS_BLOCK) || below.is(Blocks.DIRT)
                || below.is(Blocks.COARSE_DIRT) || below.is(Blocks.PODZOL)
                || below.is(Blocks.ROOTED_DIRT) || below.is(Blocks.MOSS_BLOCK)
                || below.is(Blocks.MYCELIUM);
    }

    /**
     * Sets AGE 3 and a random ROT; flag 2 sends the change to clients and 16 skips neighbour shape
     * updates.
     */
    static void place(ServerLevel level, BlockPos pos, CropKind kind, int rot) {
        BlockState state = kind.block().defaultBlockState()
                .setValue(ElvaniaCropBlock.AGE, 3)
                .setValue(ElvaniaCropBlock.ROT, rot);
        level.setBlock(pos, state, 2 | 16);
        if (level.getBlockEntity(pos) instanceof ElvaniaCropBlockEntity be) {
            be.init(1, 0);
            be.setWild(true);
        } else {
            // If no crop block entity appeared, the block is cleared so no plant is left without
            // its data.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2);
        }
    }

    private record Pending(ResourceKey<Level> dim, BlockPos pos, CropKind kind, int rot) {}

    /**
     * First-in first-out; entries come from plan and leave only through onServerTick.
     */
    private static final ArrayDeque<Pending> QUEUE = new ArrayDeque<>();

    public static void onServerTick(ServerTickEvent.Post event) {
        // Only placements and re-queues count against the per-tick limit
        int n = 0;
        // Entries dropped for a missing level or a bad spot do not count, so one tick may look at
        // more than 100 entries.
        while (n < 100) {
            Pending p;
            synchronized (QUEUE) {
                p = QUEUE.poll();
            }
            if (p == null) return;
            ServerLevel level = event.getServer().getLevel(p.dim());
            if (level == null) continue;
            if (!level.hasChunkAt(p.pos())) {
                synchronized (QUEUE) {
                    // A spot still not loaded goes to the back; once 5000 entries are waiting it
                    // is dropped instead.
                    if (QUEUE.size() < 5000) QUEUE.add(p);
                }
                n++;
                continue;
            }
            BlockState here = level.getBlockState(p.pos());
            // Ground is checked again because blocks may have changed since the spot was queued; a
            // failed spot is discarded.
            if ((!here.isAir() && !here.is(Blocks.SHORT_GRASS) && !here.is(Blocks.FERN))
                    || !wildSoil(level.getBlockState(p.pos().below()))) continue;
            place(level, p.pos(), p.kind(), p.rot());
            n++;
        }
    }
}
