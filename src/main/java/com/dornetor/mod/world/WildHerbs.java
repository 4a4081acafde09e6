/*
 * Plants, at most once per chunk, a small patch of one wild herb kind chosen from the biome at the
 * chunk's surface. plan makes every choice from the passed RandomSource: a CHANCE roll, a center
 * column, a lookup in the static BY_BIOME table, one herb from its list, then up to 12 nearby
 * tries that each write the herb's default state straight into the chunk.
 */
package com.dornetor.mod.world;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.farming.WildHerbBlock;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Places wild herbs in small natural patches.
 *
 * <p>A single roll per chunk decides whether a patch is planted, then 1-3 herbs
 * of one kind fitting the biome are dropped in a small radius.
 */
public final class WildHerbs {

    private WildHerbs() {}

    /** Chance of planting a herb patch per chunk. */
    private static final float CHANCE = 0.025f;

    /**
     * A biome absent from this map gets no herbs, since plan returns when the lookup finds
     * nothing; within a list each entry is picked with equal odds, so half each when there are
     * two.
     */
    private static final Map<ResourceKey<Biome>, List<Supplier<? extends Block>>> BY_BIOME = Map.ofEntries(
        // Flowers / meadows / forests
        Map.entry(Biomes.FLOWER_FOREST, List.of(FoxBlocks.WILD_HEART_FLOWER)),
        Map.entry(Biomes.CHERRY_GROVE, List.of(FoxBlocks.WILD_HEART_FLOWER)),
        Map.entry(Biomes.MEADOW, List.of(FoxBlocks.WILD_HEART_FLOWER)),
        Map.entry(Biomes.SUNFLOWER_PLAINS, List.of(FoxBlocks.WILD_HEART_FLOWER, FoxBlocks.WILD_MIST_THORN)),
        Map.entry(Biomes.PLAINS, List.of(FoxBlocks.WILD_MIST_THORN)),
        Map.entry(Biomes.FOREST, List.of(FoxBlocks.WILD_JUTE, FoxBlocks.WILD_MIST_THORN)),
        Map.entry(Biomes.BIRCH_FOREST, List.of(FoxBlocks.WILD_JUTE, FoxBlocks.WILD_DREAM_VEIL)),
        Map.entry(Biomes.OLD_GROWTH_BIRCH_FOREST, List.of(FoxBlocks.WILD_JUTE, FoxBlocks.WILD_DREAM_VEIL)),
        Map.entry(Biomes.DARK_FOREST, List.of(FoxBlocks.WILD_DREAM_VEIL, FoxBlocks.WILD_MIST_THORN)),
        // Desert / badlands
        Map.entry(Biomes.DESERT, List.of(FoxBlocks.WILD_DAWN_LIGHT, FoxBlocks.WILD_COTTON)),
        Map.entry(Biomes.ERODED_BADLANDS, List.of(FoxBlocks.WILD_DAWN_LIGHT, FoxBlocks.WILD_COTTON)),
        Map.entry(Biomes.BADLANDS, List.of(FoxBlocks.WILD_BLOOD_ROOT, FoxBlocks.WILD_COTTON)),
        Map.entry(Biomes.WOODED_BADLANDS, List.of(FoxBlocks.WILD_BLOOD_ROOT)),
        // Snow
        Map.entry(Biomes.SNOWY_TAIGA, List.of(FoxBlocks.WILD_ETHER_MUSHROOM, FoxBlocks.WILD_HEMP)),
        Map.entry(Biomes.GROVE, List.of(FoxBlocks.WILD_ETHER_MUSHROOM, FoxBlocks.WILD_HEMP)),
        Map.entry(Biomes.SNOWY_PLAINS, List.of(FoxBlocks.WILD_FROST_BELL)),
        Map.entry(Biomes.SNOWY_SLOPES, List.of(FoxBlocks.WILD_FROST_BELL)),
        Map.entry(Biomes.FROZEN_PEAKS, List.of(FoxBlocks.WILD_FROST_BELL)),
        Map.entry(Biomes.JAGGED_PEAKS, List.of(FoxBlocks.WILD_FROST_BELL)),
        Map.entry(Biomes.ICE_SPIKES, List.of(FoxBlocks.WILD_FROST_BELL))
    );

    /** Possibly plants one herb patch in the given chunk. */
    public static void plan(ChunkAccess c, RandomSource rnd) {
        if (rnd.nextFloat() >= CHANCE) return;
        ChunkPos cp = c.getPos();
        // The center is 4..11 in local coordinates, so the -3..3 spread below gives 1..14 and
        // stays in this chunk; e.g. 10 plus 3 gives 13.
        int lx = 4 + rnd.nextInt(8);
        int lz = 4 + rnd.nextInt(8);
        // The heightmap that skips leaves puts the patch on the ground below a canopy, and +1 is
        // the first block above that ground.
        int y = c.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, lx, lz) + 1;
        int x = cp.getMinBlockX() + lx, z = cp.getMinBlockZ() + lz;
        // Noise biomes use quarter-block resolution, so block coordinates are shifted right by 2;
        // e.g. world x 37 becomes 9.
        Holder<Biome> biome = c.getNoiseBiome(x >> 2, y >> 2, z >> 2);
        List<Supplier<? extends Block>> herbs = BY_BIOME.get(biome.unwrapKey().orElse(null));
        if (herbs == null) return;
        BlockState st = herbs.get(rnd.nextInt(herbs.size())).get().defaultBlockState();

        // 1 to 3 herbs around the patch center, at most 12 tries.
        int n = 1 + rnd.nextInt(3), placed = 0;
        for (int k = 0; k < 12 && placed < n; k++) {
            int px = Math.max(0, Math.min(15, lx + rnd.nextInt(7) - 3));
            int pz = Math.max(0, Math.min(15, lz + rnd.nextInt(7) - 3));
            int py = c.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, px, pz) + 1;
            BlockPos p = new BlockPos(cp.getMinBlockX() + px, py, cp.getMinBlockZ() + pz);
            // The block below must pass the herb block's soil test before the spot itself is
            // checked.
            if (!WildHerbBlock.soil(c.getBlockState(p.below()))) continue;
            BlockState at = c.getBlockState(p);
            // Only air, these small plants and snow layers are replaced, so placement never
            // overwrites any other block.
            if (at.isAir() || at.is(Blocks.SHORT_GRASS) || at.is(Blocks.FERN)
                || at.is(Blocks.SNOW) || at.is(Blocks.DEAD_BUSH)) {
                c.setBlockState(p, st, false);
                placed++;
            }
        }
    }
}
