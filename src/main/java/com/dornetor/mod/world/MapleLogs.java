/*
 * Schedules maple log spawns while chunks generate and places them later on the server tick. plan
 * rolls a per-chunk chance, probes up to six random columns and queues the first spot that lies in
 * a maple biome on level natural ground. onServerTick drains that shared queue and spawns a
 * persistent log entity at each spot whose chunk is loaded and whose cell is still free. Every
 * access to the queue holds its lock, because both methods share it.
 */
package com.dornetor.mod.world;

import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.entity.LogNodeEntity;

import java.util.ArrayDeque;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Buches d'érable placées aléatoirement dans les biomes d'érablière, sur
 * un sol plat. Réutilisent l'entité buche. Les points sont planifiés à la
 * génération du chunk puis placés au tick serveur.
 */
public final class MapleLogs {
    /** Chance par chunk d'érablière. */
    private static final float CHANCE = 0.16f;
    /**
     * Passed to setRegrowMinutes, so the unit is minutes.
     */
    private static final int REGROW = 30;

    private MapleLogs() {}

    /**
     * One of these is picked uniformly for each planned spot.
     */
    private static final LogNodeEntity.Variant[] VARIANTS = {
            LogNodeEntity.Variant.MAPLE, LogNodeEntity.Variant.MAPLE_B,
            LogNodeEntity.Variant.MAPLE_C
    };

    /**
     * Stores the dimension key rather than the level, so the level is looked up again when the
     * entry is placed; yaw is in degrees, from 0 up to 360.
     */
    private record Pending(ResourceKey<Level> dim, BlockPos pos,
                           LogNodeEntity.Variant v, float yaw) {}
    private static final ArrayDeque<Pending> QUEUE =
            new ArrayDeque<>();

    /** Jusqu'à 6 essais par chunk ; le premier point valide est mis en attente. */
    static void plan(ServerLevel sl, ChunkAccess c, RandomSource rnd) {
        // nextFloat is in [0,1), so about 16 of every 100 maple chunks go on to probe.
        if (rnd.nextFloat() >= CHANCE) return;
        ChunkPos cp = c.getPos();
        for (int k = 0; k < 6; k++) {
            // lx and lz fall in 3..12, so flat's ±2 footprint covers local columns 1..14 and never
            // reads outside this chunk.
            int lx = 3 + rnd.nextInt(10);
            int lz = 3 + rnd.nextInt(10);
            int x = cp.getMinBlockX() + lx;
            int z = cp.getMinBlockZ() + lz;
            // The +1 moves from the top surface block, ignoring leaves, to the cell above it,
            // where the log stands.
            int y = c.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    lx, lz) + 1;
            BlockPos p = new BlockPos(x, y, z);
            // Noise biomes are stored per 4-block cell, hence the >>2 on each coordinate.
            if (!TierResources.MAPLE_BIOMES.contains(
                    c.getNoiseBiome(x >> 2, y >> 2, z >> 2)
                            .unwrapKey().orElse(null))) continue;
            // A failed probe tries another column; after six failures the chunk gets no log.
            if (!flat(c, p)) continue;
            synchronized (QUEUE) {
                QUEUE.add(new Pending(sl.dimension(), p,
                        VARIANTS[rnd.nextInt(VARIANTS.length)],
                        rnd.nextFloat() * 360f));
            }
            // Stopping at the first success means at most one log per chunk.
            return;
        }
    }

    /** 5×5 sur herbe/terre/podzol/mousse, avec 2 blocs libres au-dessus. */
    private static boolean flat(ChunkAccess c, BlockPos p) {
        // All 25 columns are tested at p's Y, so the ground must be level. If one neighbour is a
        // block higher, its cell q is solid, and the check fails.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                BlockPos q = p.offset(dx, 0, dz);
                BlockState ground = c.getBlockState(q.below());
                if (!ground.is(Blocks.GRASS_BLOCK)
                        && !ground.is(Blocks.DIRT)
                        && !ground.is(Blocks.PODZOL)
                        && !ground.is(Blocks.COARSE_DIRT)
                        && !ground.is(Blocks.MOSS_BLOCK)) return false;
                // The log's own cell and the one above it must both be replaceable.
                if (!c.getBlockState(q).canBeReplaced()
                        || !c.getBlockState(q.above()).canBeReplaced())
                    return false;
            }
        }
        return true;
    }

    /** Jusqu'à 20 placements ou reports par tick ; hors chunk chargé → remis en attente. */
    public static void onServerTick(ServerTickEvent.Post e) {
        // n counts placements and requeues only; dropped entries do not count, so one tick may
        // poll more than 20 entries.
        int n = 0;
        while (n < 20) {
            Pending p;
            synchronized (QUEUE) { p = QUEUE.poll(); }
            if (p == null) return;
            ServerLevel level = e.getServer().getLevel(p.dim);
            // An entry whose dimension no longer resolves is dropped.
            if (level == null) continue;
            if (!level.hasChunkAt(p.pos)) {
                synchronized (QUEUE) {
                    // A requeued entry goes to the tail, so the queue rotates; once 5000 entries
                    // wait, further unloaded spots are dropped.
                    if (QUEUE.size() < 5000) QUEUE.add(p);
                }
                // Counting requeues keeps a queue made only of unloaded spots from looping forever
                // within one tick.
                n++;
                continue;
            }
            // The spot may have been filled since planning; such entries are dropped.
            if (!level.getBlockState(p.pos).canBeReplaced()) continue;
            LogNodeEntity log =
                    new LogNodeEntity(FoxEntities.LOG_NODE.get(), level);
            log.setSize(LogNodeEntity.Size.MEDIUM);
            log.setVariant(p.v);
            log.setFacing(Direction.UP);
            log.setRegrowMinutes(REGROW);
            // The +0.5 centres the log on the block.
            log.moveTo(p.pos.getX() + 0.5, p.pos.getY(),
                    p.pos.getZ() + 0.5, p.yaw, 0f);
            log.setYBodyRot(p.yaw);
            log.setPersistenceRequired();
            log.addTag("buche_erable");
            level.addFreshEntity(log);
            n++;
        }
    }
}
