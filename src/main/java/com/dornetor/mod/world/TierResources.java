/*
 * Decorates freshly generated chunks in the tier dimensions, and in the cave test world, which
 * borrows tier 1's profile, the first time they load on the server. onChunkLoad builds one
 * RandomSource from the world seed and the chunk coordinates. It hands that source, in a fixed
 * order, to cave planning, ore veins, trees and, for tiers 1–3, the herb and crop planners. Ores
 * and trees are written straight into the ChunkAccess, and every write is clipped to the chunk's
 * own 16×16 columns and build height. Per-tier parameters come from the static ORES, EXTRA_ORES
 * and TREES tables.
 */
package com.dornetor.mod.world;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.farming.WildCrops;

import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.level.ChunkEvent;

/** Ressources &amp; arbres par tier de monde, au chargement du chunk. */
public final class TierResources {
    private TierResources() {}

    /**
     * bases lists the only blocks a vein may replace, and a null deepOre means the ore has no
     * deepslate variant. veins is the number of vein centres per chunk, and size is the number of
     * placement attempts around each centre. Heights are drawn between yMin and yMax, peaking at
     * yPeak.
     */
    private record Ore(Supplier<Block> ore, Supplier<Block> deepOre, Set<Block> bases,
                       int veins, int size, int yMin, int yMax, int yPeak) {}

    /**
     * Selects which crown builder grow runs for a tree.
     */
    private enum Shape { ROUND, PALM, CONE, FLAT, VOID }

    /**
     * Each of the attempts per chunk succeeds with probability chance. The trunk height is uniform
     * in [trunkMin, trunkMax], the block under the base must be in grounds, and a null biomes
     * skips the biome check.
     */
    private record Tree(Supplier<Block> log, Supplier<Block> leaves, Set<Block> grounds, int attempts,
                        float chance, int trunkMin, int trunkMax, Shape shape, Set<ResourceKey<Biome>> biomes) {
        /** Arbre sans restriction de biome. */
        Tree(Supplier<Block> log, Supplier<Block> leaves, Set<Block> grounds, int attempts,
             float chance, int trunkMin, int trunkMax, Shape shape) {
            // Passing null biomes turns off the biome filter in placeTrees.
            this(log, leaves, grounds, attempts, chance, trunkMin, trunkMax, shape, null);
        }
    }

    static final Set<ResourceKey<Biome>> MAPLE_BIOMES = Set.of(Biomes.FOREST, Biomes.FLOWER_FOREST);

    /**
     * Host rocks for stone-based tiers; deepslate, and tuff below y 0, receive the deep ore
     * variant in placeOres.
     */
    private static final Set<Block> STONES = Set.of(Blocks.STONE, Blocks.DEEPSLATE, Blocks.GRANITE,
            Blocks.DIORITE, Blocks.ANDESITE, Blocks.TUFF);
    private static final Set<Block> SOILS = Set.of(Blocks.GRASS_BLOCK, Blocks.DIRT, Blocks.COARSE_DIRT,
            Blocks.PODZOL, Blocks.ROOTED_DIRT);

    /** Minerais principaux — placement triangulaire entre yMin et yMax, à pic sur yPeak. */
    private static final Map<ResourceKey<Level>, Ore> ORES = Map.of(
            WorldTravel.TIER1, new Ore(FoxBlocks.TIN_ORE::get, FoxBlocks.DEEPSLATE_TIN_ORE::get,
                    STONES, 12, 9, -24, 112, 44),
            WorldTravel.TIER2, new Ore(FoxBlocks.SILVER_ORE::get, FoxBlocks.DEEPSLATE_SILVER_ORE::get,
                    STONES, 9, 8, -64, 40, -16),
            WorldTravel.TIER3, new Ore(FoxBlocks.COBALT_ORE::get, FoxBlocks.DEEPSLATE_COBALT_ORE::get,
                    STONES, 8, 7, -64, 20, -52),
            WorldTravel.TIER4, new Ore(FoxBlocks.INFERNITE_ORE::get, null,
                    Set.of(Blocks.NETHERRACK), 9, 8, 8, 112, 60),
            WorldTravel.TIER5, new Ore(FoxBlocks.ETHERITE_ORE::get, null,
                    Set.of(Blocks.END_STONE), 5, 6, 10, 70, 40));

    /** Minerai annexe (tier 3). */
    private static final Map<ResourceKey<Level>, Ore> EXTRA_ORES = Map.of(
            WorldTravel.TIER3, new Ore(FoxBlocks.MANGANESE_ORE::get, FoxBlocks.DEEPSLATE_MANGANESE_ORE::get,
                    STONES, 7, 7, -48, 56, 8));

    /**
     * One tree type per tier, and only the tier 1 maple is limited by biome. Expected trees per
     * chunk are attempts × chance, e.g. 0.05 for tier 1, 0.6 for tier 2 and 1.05 for tier 5.
     */
    private static final Map<ResourceKey<Level>, Tree> TREES = Map.of(
            WorldTravel.TIER1, new Tree(FoxBlocks.MAPLE_LOG::get, FoxBlocks.MAPLE_LEAVES::get,
                    SOILS, 1, 0.05F, 5, 7, Shape.ROUND, MAPLE_BIOMES),
            WorldTravel.TIER2, new Tree(FoxBlocks.PALM_LOG::get, FoxBlocks.PALM_LEAVES::get,
                    Set.of(Blocks.SAND, Blocks.RED_SAND, Blocks.GRASS_BLOCK, Blocks.TERRACOTTA), 2, 0.30F, 6, 9, Shape.PALM),
            WorldTravel.TIER3, new Tree(FoxBlocks.SILVER_FIR_LOG::get, FoxBlocks.SILVER_FIR_LEAVES::get,
                    Set.of(Blocks.SNOW_BLOCK, Blocks.GRASS_BLOCK, Blocks.DIRT, Blocks.PODZOL, Blocks.COARSE_DIRT), 2, 0.35F, 7, 10, Shape.CONE),
            WorldTravel.TIER4, new Tree(FoxBlocks.SHADEWOOD_LOG::get, FoxBlocks.SHADEWOOD_LEAVES::get,
                    Set.of(Blocks.NETHERRACK, Blocks.SOUL_SOIL, Blocks.SOUL_SAND,
                            Blocks.CRIMSON_NYLIUM, Blocks.WARPED_NYLIUM), 3, 0.30F, 5, 8, Shape.FLAT),
            WorldTravel.TIER5, new Tree(FoxBlocks.VOIDWOOD_LOG::get, FoxBlocks.VOIDWOOD_LEAVES::get,
                    Set.of(Blocks.END_STONE), 3, 0.35F, 6, 9, Shape.VOID));

    /** Monde de test des grottes. */
    private static final ResourceKey<Level> GROTTES_TEST = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "grottes_test"));

    /**
     * Only chunks generated during this load and held by a ServerLevel are touched, so reloading a
     * saved chunk never decorates it twice.
     */
    public static void onChunkLoad(ChunkEvent.Load e) {
        if (!e.isNewChunk() || !(e.getLevel() instanceof ServerLevel sl)) {
            return;
        }
        // The cave test world is checked first because it is not a tier dimension and would
        // otherwise be rejected below.
        boolean test = sl.dimension().equals(GROTTES_TEST);
        if (!test && !WorldTravel.isTier(sl.dimension())) {
            return;
        }
        // Le monde de test reprend le profil du tier 1.
        ResourceKey<Level> key = test ? WorldTravel.TIER1 : sl.dimension();

        ChunkAccess c = e.getChunk();
        ChunkPos cp = c.getPos();
        // The chunk coordinates are multiplied by large constants and XORed into the world seed,
        // so neighbouring chunks get different streams while the same chunk in the same world gets
        // the same seed. Every planner below draws from this one source, so reordering or
        // inserting a call shifts what every later step produces.
        RandomSource rnd = RandomSource.create(sl.getSeed()
                ^ (cp.x * 341873128712L + cp.z * 132897987541L) ^ 0x7E5A1L);

        CaveNodes.plan(sl, c, key, rnd);

        // The tier 1 row of ORES is bypassed here, so tier 1 and the test world get no main-ore
        // veins from this method.
        Ore ore = key.equals(WorldTravel.TIER1) ? null : ORES.get(key);
        if (ore != null) placeOres(c, cp, ore, rnd);
        Ore extra = EXTRA_ORES.get(key);
        if (extra != null) placeOres(c, cp, extra, rnd);
        Tree tree = TREES.get(key);
        if (tree != null) placeTrees(sl, c, cp, tree, rnd);
        if (key.equals(WorldTravel.TIER1)) {
            MapleLogs.plan(sl, c, rnd);
        }
        // Herbes, cultures sauvages et cultures de village dans les tiers 1-3.
        if (key.equals(WorldTravel.TIER1) || key.equals(WorldTravel.TIER2)
                || key.equals(WorldTravel.TIER3)) {
            WildHerbs.plan(c, rnd);
            WildCrops.plan(sl, c, rnd);
            VillageCrops.plan(sl, c, rnd);
        }
        // The writes above go straight into the chunk, so it is marked dirty to make sure they are
        // saved.
        c.setUnsaved(true);
    }

    /** Distribution triangulaire sur [min,max], à pic sur yPeak. */
    private static int triangle(Ore o, RandomSource rnd, int minY, int maxY) {
        // This inverts the triangular CDF. The peak is clamped into [minY, maxY], and f is the CDF
        // value at the peak; the divisor is at least 1, so an empty range cannot divide by zero.
        // Example with minY 0, maxY 100 and peak 25: f = 0.25. Then u = 0.1 gives sqrt(0.1·100·25)
        // ≈ 15.8, so 16. u = 0.5 takes the upper branch: 100 − sqrt(0.5·100·75) ≈ 38.8, so 39.
        double u = rnd.nextDouble();
        double a = minY, b = maxY, c = Math.max(minY, Math.min(maxY, o.yPeak));
        double f = (c - a) / Math.max(1.0, b - a);
        double y = u < f ? a + Math.sqrt(u * (b - a) * (c - a))
                         : b - Math.sqrt((1.0 - u) * (b - a) * (b - c));
        return (int) Math.round(y);
    }

    /**
     * Each vein picks a random column in the chunk and a triangular height, then scatters size
     * tries in a 5×3×5 box around that centre. Tries that land outside the chunk or the build
     * height are dropped, so veins near chunk edges are cut short instead of spilling into
     * neighbours.
     */
    private static void placeOres(ChunkAccess c, ChunkPos cp, Ore o, RandomSource rnd) {
        // Plage de hauteur bornée aux limites du monde.
        int yMin = Math.max(o.yMin, c.getMinBuildHeight() + 2);
        // The range keeps two blocks of margin from the world floor and ceiling; if clamping
        // leaves it empty, the chunk gets no veins.
        int yMax = Math.min(o.yMax, c.getMaxBuildHeight() - 2);
        if (yMax <= yMin) return;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int v = 0; v < o.veins; v++) {
            int cx = cp.getMinBlockX() + rnd.nextInt(16);
            int cz = cp.getMinBlockZ() + rnd.nextInt(16);
            int cy = triangle(o, rnd, yMin, yMax);
            for (int i = 0; i < o.size; i++) {
                int x = cx + rnd.nextInt(5) - 2;
                int y = cy + rnd.nextInt(3) - 1;
                int z = cz + rnd.nextInt(5) - 2;
                if (x < cp.getMinBlockX() || x > cp.getMaxBlockX()
                        || z < cp.getMinBlockZ() || z > cp.getMaxBlockZ()) continue;
                if (y < c.getMinBuildHeight() || y >= c.getMaxBuildHeight()) continue;
                m.set(x, y, z);
                BlockState st = c.getBlockState(m);
                if (!o.bases.contains(st.getBlock())) continue;
                // Ores with a null deepOre always use the plain block, even on deepslate.
                boolean deep = o.deepOre != null
                        && (st.is(Blocks.DEEPSLATE) || (st.is(Blocks.TUFF) && y < 0));
                c.setBlockState(m, (deep ? o.deepOre.get() : o.ore.get()).defaultBlockState(), false);
            }
        }
    }

    /**
     * Only tier 4 searches downward through open space for ground; every other tier starts from
     * the generation surface heightmap.
     */
    private static void placeTrees(ServerLevel sl, ChunkAccess c, ChunkPos cp, Tree t, RandomSource rnd) {
        boolean nether = sl.dimension().equals(WorldTravel.TIER4);
        for (int a = 0; a < t.attempts; a++) {
            if (rnd.nextFloat() >= t.chance) continue;
            // Keeping the trunk 3 to 12 blocks inside the chunk means crowns, which reach at most
            // 3 blocks sideways, stay in this chunk, where set can write them.
            int lx = 3 + rnd.nextInt(10);
            int lz = 3 + rnd.nextInt(10);
            int x = cp.getMinBlockX() + lx;
            int z = cp.getMinBlockZ() + lz;
            int y;
            if (nether) {
                // Cherche en descendant une case d'air posée sur un sol valide.
                y = -1;
                // The scan starts at a random height between 36 and 99 and steps down while above
                // 32. It takes the first air block that sits on a ground block, and the attempt is
                // skipped if none is found.
                for (int yy = 36 + rnd.nextInt(64); yy > 32 && y < 0; yy--) {
                    if (c.getBlockState(new BlockPos(x, yy, z)).isAir()
                            && t.grounds.contains(c.getBlockState(new BlockPos(x, yy - 1, z)).getBlock())) {
                        y = yy;
                    }
                }
                if (y < 0) continue;
            } else {
                // The +1 points past the heightmap value. The loop then steps down at most 6 times
                // through air, snow, grass, ferns, dead bushes, flowers and leaves, but never to
                // within two blocks of the world floor.
                y = c.getHeight(Heightmap.Types.WORLD_SURFACE_WG, lx, lz) + 1;
                // Descend sous la neige, les herbes, les fleurs et les feuilles jusqu'au vrai sol.
                int guard = 0;
                while (guard++ < 6 && y > c.getMinBuildHeight() + 2) {
                    BlockState below = c.getBlockState(new BlockPos(x, y - 1, z));
                    if (below.isAir() || below.is(Blocks.SNOW) || below.is(Blocks.SHORT_GRASS)
                            || below.is(Blocks.TALL_GRASS) || below.is(Blocks.FERN)
                            || below.is(Blocks.LARGE_FERN) || below.is(Blocks.DEAD_BUSH)
                            || below.is(BlockTags.FLOWERS) || below.is(BlockTags.LEAVES)) {
                        y--;
                    } else {
                        break;
                    }
                }
            }
            BlockPos base = new BlockPos(x, y, z);
            // The block under the base must be a listed ground, which also rejects a base left on
            // cover the loop could not walk past. The biome is then sampled at quarter resolution,
            // x >> 2 and so on, and an unregistered biome maps to null and fails the filter.
            if (!t.grounds.contains(c.getBlockState(base.below()).getBlock())) continue;

            // Biomes restreints (érables : seuls la forêt et la forêt fleurie)
            if (t.biomes != null && !t.biomes.contains(c.getNoiseBiome(x >> 2, y >> 2, z >> 2)
                    .unwrapKey().orElse(null))) continue;
            // The trunk height is inclusive of both bounds; e.g. maple 5..7 gives 5 + nextInt(3),
            // so 5, 6 or 7.
            int trunk = t.trunkMin + rnd.nextInt(t.trunkMax - t.trunkMin + 1);
            // Crowns reach at most top + 3, which is y + trunk + 2, so this headroom keeps every
            // crown block below the build limit.
            if (y + trunk + 4 >= c.getMaxBuildHeight()) continue;
            // Place libre
            boolean free = true;
            // The trunk column plus two blocks above it must be air, snow or replaceable; the
            // trunk is later forced over such blocks.
            for (int i = 0; i < trunk + 2 && free; i++) {
                BlockState st = c.getBlockState(base.above(i));
                free = st.isAir() || st.is(Blocks.SNOW) || st.canBeReplaced();
            }
            if (!free) continue;
            grow(c, cp, base, trunk, t, rnd);
        }
    }

    /**
     * Logs are forced in, so they overwrite snow or plants, while leaves only fill air and never
     * cut into terrain or the trunk. Leaves are set persistent, so they do not decay away from
     * logs. top is the y of the highest log.
     */
    private static void grow(ChunkAccess c, ChunkPos cp, BlockPos base, int trunk, Tree t, RandomSource rnd) {
        BlockState log = t.log.get().defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Y);
        BlockState leaves = t.leaves.get().defaultBlockState().setValue(LeavesBlock.PERSISTENT, true);
        int top = base.getY() + trunk - 1;

        switch (t.shape) {
            // The layers from top − 2 to top + 2 get radii 2, 3, 3, 3 and 1. Only the middle layer
            // is solid; the others lose 25% of their edge blocks. A single leaf caps the crown at
            // top + 3.
            case ROUND -> { // érable : tronc + couronne sphérique
                for (int i = 0; i < trunk; i++) set(c, cp, base.above(i), log, true);
                for (int dy = -2; dy <= 2; dy++) {
                    int r = dy == 2 ? 1 : dy == -2 ? 2 : 3;
                    disc(c, cp, base.getX(), top + dy, base.getZ(), r, leaves, rnd, dy == 0 ? 0 : 0.25F);
                }
                set(c, cp, new BlockPos(base.getX(), top + 3, base.getZ()), leaves, false);
            }
            // The straight fronds are 3 long and the diagonal ones 2. Each frond lies at top + 1
            // and drops its last block one level lower, e.g. east: x + 1 and x + 2 at top + 1,
            // then x + 3 at top.
            case PALM -> { // cocotier : tronc droit + palmes rayonnantes
                for (int i = 0; i < trunk; i++) set(c, cp, base.above(i), log, true);
                int cx = base.getX(), cz = base.getZ();
                set(c, cp, new BlockPos(cx, top + 1, cz), leaves, false);
                set(c, cp, new BlockPos(cx, top + 2, cz), leaves, false);
                int[][] dirs = {{1,0},{-1,0},{0,1},{0,-1},{1,1},{-1,-1},{1,-1},{-1,1}};
                for (int[] d : dirs) {
                    int len = (d[0] != 0 && d[1] != 0) ? 2 : 3;
                    for (int k = 1; k <= len; k++) {
                        set(c, cp, new BlockPos(cx + d[0] * k, top + 1 - (k == len ? 1 : 0), cz + d[1] * k), leaves, false);
                    }
                }
            }
            case CONE -> { // sapinette : tronc plein + cône d'aiguilles
                for (int i = 0; i < trunk; i++) set(c, cp, base.above(i), log, true);
                // Pointe au sommet, puis disques d'aiguilles qui s'élargissent vers le bas.
                set(c, cp, new BlockPos(base.getX(), top + 1, base.getZ()), leaves, false);
                set(c, cp, new BlockPos(base.getX(), top + 2, base.getZ()), leaves, false);
                // The radii are read from the top layer downward. The loop stops before reaching
                // base + 1, so short trunks get fewer layers; e.g. trunk 7 gives top = base + 6
                // and layers k = 0..4 with radii 1, 1, 2, 1, 2.
                int[] radii = {1, 1, 2, 1, 2, 3, 2, 3};
                for (int k = 0; k < radii.length && top - k > base.getY() + 1; k++) {
                    disc(c, cp, base.getX(), top - k, base.getZ(), radii[k], leaves, rnd,
                            radii[k] == 3 ? 0.3F : 0);
                }
            }
            // A radius 3 plateau at the trunk top with 20% edge holes, a radius 2 layer above it,
            // and one leaf on top.
            case FLAT -> { // ombrage : tronc court + plateau plat
                for (int i = 0; i < trunk; i++) set(c, cp, base.above(i), log, true);
                disc(c, cp, base.getX(), top, base.getZ(), 3, leaves, rnd, 0.2F);
                disc(c, cp, base.getX(), top + 1, base.getZ(), 2, leaves, rnd, 0);
                set(c, cp, new BlockPos(base.getX(), top + 2, base.getZ()), leaves, false);
            }
            case VOID -> { // arbre du vide : plateau + amas + branche oblique
                for (int i = 0; i < trunk; i++) set(c, cp, base.above(i), log, true);
                int cx = base.getX(), cz = base.getZ();
                disc(c, cp, cx, top, cz, 2, leaves, rnd, 0.15F);
                disc(c, cp, cx, top + 1, cz, 1, leaves, rnd, 0);
                // Branche oblique vers un coin du plateau
                int ox = rnd.nextBoolean() ? 2 : -2, oz = rnd.nextBoolean() ? 2 : -2;
                // Halfway up the trunk, one log is placed one block diagonally out, and a radius 1
                // leaf cluster with one leaf above it sits two blocks diagonally from the trunk.
                int mid = base.getY() + trunk / 2;
                set(c, cp, new BlockPos(cx + ox / 2, mid, cz + oz / 2),
                        log.setValue(RotatedPillarBlock.AXIS, ox != 0 ? Direction.Axis.X : Direction.Axis.Z), false);
                disc(c, cp, cx + ox, mid, cz + oz, 1, leaves, rnd, 0);
                set(c, cp, new BlockPos(cx + ox, mid + 1, cz + oz), leaves, false);
            }
        }
    }

    /** Disque de feuillage au rayon donné, avec des trous aléatoires sur le bord. */
    private static void disc(ChunkAccess c, ChunkPos cp, int cx, int y, int cz, int r,
                             BlockState leaves, RandomSource rnd, float edgeHole) {
        // A cell is kept when dx² + dz² ≤ r², plus 1 when r > 1, which rounds larger discs. For r
        // = 3 the limit is 10: (3,1) and (2,2) are kept, but (3,2) = 13 is not. For r = 1 the
        // limit is 1, which gives a plus shape. Edge cells are those on the bounding square, and a
        // random number is drawn only when edgeHole > 0, so zero-hole discs leave the random
        // stream untouched.
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                int d2 = dx * dx + dz * dz;
                if (d2 > r * r + (r > 1 ? 1 : 0)) continue;
                boolean edge = Math.abs(dx) == r || Math.abs(dz) == r;
                if (edge && edgeHole > 0 && rnd.nextFloat() < edgeHole) continue;
                set(c, cp, new BlockPos(cx + dx, y, cz + dz), leaves, false);
            }
        }
    }

    /** Écrit dans le chunk (hors du chunk : ignoré) ; sans force, seulement sur de l'air. */
    private static void set(ChunkAccess c, ChunkPos cp, BlockPos p, BlockState st, boolean force) {
        // Positions in other chunks are dropped silently rather than written.
        if (p.getX() < cp.getMinBlockX() || p.getX() > cp.getMaxBlockX()
                || p.getZ() < cp.getMinBlockZ() || p.getZ() > cp.getMaxBlockZ()) return;
        if (p.getY() < c.getMinBuildHeight() || p.getY() >= c.getMaxBuildHeight()) return;
        BlockState cur = c.getBlockState(p);
        // Without force, only air is replaced.
        if (!force && !cur.isAir()) return;
        c.setBlockState(p, st, false);
    }
}
