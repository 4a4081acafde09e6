/*
 * plan runs at chunk generation. It looks at the top two blocks of each column for a vanilla crop
 * on farmland and queues a replacement for roughly half of the 4×4 cells. onServerTick drains that
 * shared queue, applying at most 200 replacements per tick, and puts in a mod crop with a matching
 * growth stage. Both sides synchronize on QUEUE.
 */
package com.dornetor.mod.world;

import com.dornetor.mod.farming.CropKind;
import com.dornetor.mod.farming.ElvaniaCropBlock;
import com.dornetor.mod.farming.ElvaniaCropBlockEntity;

import java.util.ArrayDeque;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Remplace une partie des cultures vanilla sur terre labourée par des cultures du mod. */
public final class VillageCrops {
    private VillageCrops() {}

    /** Cultures possibles en remplacement. */
    private static final CropKind[] CANDIDATES = { CropKind.CARROT, CropKind.ONION,
            CropKind.GARLIC, CropKind.LETTUCE, CropKind.BASIL, CropKind.THYME, CropKind.CHILI,
            CropKind.RADISH, CropKind.HEMP };

    /**
     * age is already rescaled to 0..3 and rot is 0..3; both go straight into the block state.
     */
    private record Pending(ResourceKey<Level> dim, BlockPos pos, CropKind kind, int age, int rot) {}

    /**
     * plan adds entries without any limit; only re-queued entries in onServerTick are capped at
     * 20000.
     */
    private static final ArrayDeque<Pending> QUEUE = new ArrayDeque<>();

    /** Repère les cultures en surface du chunk et met leur remplacement en file. */
    static void plan(ServerLevel sl, ChunkAccess c, RandomSource rnd) {
        ChunkPos cp = c.getPos();
        // Deux cultures par chunk, réparties par cellules de 4×4 blocs
        CropKind a = CANDIDATES[rnd.nextInt(CANDIDATES.length)];
        // Two crop kinds are picked per chunk, and the per-cell hash chooses between them.
        CropKind b = CANDIDATES[rnd.nextInt(CANDIDATES.length)];
        long salt = rnd.nextLong();
        for (int lx = 0; lx < 16; lx++) {
            for (int lz = 0; lz < 16; lz++) {
                int y = c.getHeight(Heightmap.Types.WORLD_SURFACE_WG, lx, lz);
                int dy = 0;
                // Only the surface block and the one below it are checked. The loop stops at the
                // first crop found on farmland, so each column queues at most one entry.
                while (dy <= 1) {
                    BlockPos p = new BlockPos(cp.getMinBlockX() + lx, y - dy, cp.getMinBlockZ() + lz);
                    BlockState st = c.getBlockState(p);
                    if (!(st.getBlock() instanceof CropBlock crop)
                            || !c.getBlockState(p.below()).is(Blocks.FARMLAND)) {
                        dy++;
                        continue;
                    }
                    // Since ^ binds more loosely than +, the salt is XORed into the sum of the two
                    // scaled cell coordinates. Every crop in one 4×4 cell gets the same value. Bit
                    // 0 decides replacement, bit 1 picks a or b, and bits 2–3 give rot.
                    long cell = ((p.getX() >> 2) * 341873128712L) + ((p.getZ() >> 2) * 132897987541L) ^ salt;
                    if ((cell & 1) != 0) {
                        CropKind kind = ((cell >> 1) & 1) == 0 ? a : b;
                        // The vanilla age is rescaled to 0..3; e.g. wheat at age 4 of 7 gives
                        // round(12 / 7 ≈ 1.71) = 2.
                        int age = Math.round(crop.getAge(st) * 3.0F / crop.getMaxAge());
                        synchronized (QUEUE) {
                            QUEUE.add(new Pending(sl.dimension(), p, kind, age, (int) ((cell >> 2) & 0x3)));
                        }
                    }
                    break;
                }
            }
        }
    }

    /** Applique au plus 200 remplacements par tick. */
    public static void onServerTick(ServerTickEvent.Post e) {
        // n counts applied and re-queued entries. Entries whose dimension is gone, or whose block
        // is no longer a crop, are dropped without using up the budget.
        int n = 0;
        while (n < 200) {
            Pending p;
            synchronized (QUEUE) {
                p = QUEUE.poll();
            }
            if (p == null) return;
            ServerLevel level = e.getServer().getLevel(p.dim());
            if (level == null) continue;
            // An entry whose chunk is not loaded goes back to the tail and still counts toward the
            // 200, so a queue full of such entries cannot spin for a whole tick. Once the queue
            // holds 20000 entries, the entry is dropped instead.
            if (!level.hasChunkAt(p.pos())) {
                synchronized (QUEUE) {
                    if (QUEUE.size() < 20000) QUEUE.add(p);
                }
                n++;
                continue;
            }
            if (!(level.getBlockState(p.pos()).getBlock() instanceof CropBlock)) {
                continue; // la culture a été cassée ou remplacée entre-temps
            }
            BlockState st = p.kind.block().defaultBlockState()
                    .setValue(ElvaniaCropBlock.AGE, p.age)
                    .setValue(ElvaniaCropBlock.ROT, p.rot);
            // Flag 2 sends the change to clients without notifying neighbouring blocks.
            level.setBlock(p.pos(), st, 2);
            if (level.getBlockEntity(p.pos()) instanceof ElvaniaCropBlockEntity be) {
                be.init(1, 0);
            }
            n++;
        }
    }
}
