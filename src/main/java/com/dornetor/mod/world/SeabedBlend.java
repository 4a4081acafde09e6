/*
 * Reshapes the ocean floor in a live server level, writing blocks directly with flag 2. Both entry
 * points scan a rectangle of columns and keep only open-water ones, where y = sea level − 1 is
 * water with air above. Each kept column goes through reshape, which re-cuts its floor, and then
 * plant, which may decorate it; floor is the shared probe both use to find the seabed. Each entry
 * point seeds its own RandomSource from the rectangle's coordinates, so no random state is shared
 * between calls.
 */
package com.dornetor.mod.world;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Blends ocean-floor heights across the border of a rectangular patch and scatters seabed plants.
 *
 * {@code run} reshapes a strip of width {@code w} on both sides of the patch border, interpolating
 * between an inner and an outer floor height, and plants seagrass or kelp over the band and the
 * patch interior. {@code smooth} flattens a region's floor with a median filter followed by a
 * moving average.
 */
public final class SeabedBlend {
    private SeabedBlend() {
    }

    /**
     * Blends the floor across the border band of the patch {@code [x0..x1] x [z0..z1]} and plants
     * over the band and the interior. Returns the number of water columns processed.
     */
    public static int run(final ServerLevel level, final int x0, final int z0, final int x1, final int z1, final int w) {
        final int sea = level.getSeaLevel() - 1;
        final RandomSource rnd = RandomSource.create(x0 * 31L + z1);
        int done = 0;
        for (int x = x0 - w; x <= x1 + w; x++) {
            for (int z = z0 - w; z <= z1 + w; z++) {
                final int dIn = Math.min(Math.min(x - x0, x1 - x), Math.min(z - z0, z1 - z)); // >=0 inside (<0 outside)
                final int dOut = Math.max(Math.max(x0 - x, x - x1), Math.max(z0 - z, z - z1)); // >0 outside
                // d is a signed distance to the border, measured along whichever axis gives the
                // largest value. For a patch 0..20 by 0..20 with w=4, column (2,10) gets dIn=2 and
                // d=-2, and column (-3,10) gets dOut=3 and d=3.
                final int d = dIn >= 0 ? -dIn : dOut;        // negative = inside the patch
                final boolean band = Math.abs(d) <= w;
                if (!band && d > 0) continue;                // beyond the halo: untouched
                if (!isWaterColumn(level, x, z, sea)) continue;
                if (band) {
                    // These are the interior samples: the column is clamped into the patch after
                    // it has been shrunk by w on each side. If the patch is narrower than 2w,
                    // Math.max wins and the sample is pinned to x0+w or z0+w.
                    final int ix = Math.max(x0 + w, Math.min(x1 - w, x));
                    final int iz = Math.max(z0 + w, Math.min(z1 - w, z));
                    // Nearest edge picked via the directional distances.
                    int ox = x, oz = z;
                    final int toW = x - x0, toE = x1 - x, toN = z - z0, toS = z1 - z;
                    final int m = Math.min(Math.min(toW, toE), Math.min(toN, toS));
                    // When distances tie, west wins, then east, then north. For an outside column
                    // the distance on its own side is negative, so that side is chosen. The outer
                    // sample is taken at the far edge of the band, in the same row or column.
                    if (m == toW) ox = x0 - w;
                    else if (m == toE) ox = x1 + w;
                    else if (m == toN) oz = z0 - w;
                    else oz = z1 + w;
                    // Capping both heights at sea-2 keeps the blended floor at least one block
                    // below the surface water layer.
                    final int hIn = Math.min(sea - 2, floor(level, ix, iz));
                    final int hOut = Math.min(sea - 2, floor(level, ox, oz));
                    // t runs from 0 at d=-w, giving the inner height, to 1 at d=w, giving the
                    // outer height. With w=4 and d=-2, t=0.25, and smoothstep makes it 0.15625.
                    // With hIn=40 and hOut=50 that gives 41.56, and the jitter of ±0.6 rounds it
                    // to 41 or 42.
                    double t = (d + w) / (2.0 * w);
                    t = t * t * (3.0 - 2.0 * t);             // smoothstep: gentle on both sides
                    int target = (int) Math.round(hIn + (hOut - hIn) * t + (rnd.nextDouble() - 0.5) * 1.2);
                    reshape(level, x, z, target, sea, rnd);
                }
                // Planting runs after reshape, so it sees the new floor. Interior columns deeper
                // than w are never reshaped and only get the lower 0.05 chance.
                plant(level, x, z, sea, rnd, band ? 0.10 : 0.05);
                done++;
            }
        }
        return done;
    }

    /**
     * Smooths the floor of an already-generated region: a median filter of radius {@code r} first,
     * then a moving average of radius {@code max(1, r / 2)} over the medians. Returns the number of
     * water columns processed.
     */
    public static int smooth(final ServerLevel level, final int x0, final int z0, final int x1, final int z1, final int r) {
        final int sea = level.getSeaLevel() - 1;
        final int W = x1 - x0 + 1, H = z1 - z0 + 1;
        final int[] f = new int[W * H];
        final boolean[] wet = new boolean[W * H];
        for (int i = 0; i < W; i++) {
            for (int j = 0; j < H; j++) {
                final int x = x0 + i, z = z0 + j;
                wet[j * W + i] = isWaterColumn(level, x, z, sea);
                // Dry columns enter the filters at height sea, which pulls nearby results upward.
                // They are never reshaped themselves.
                f[j * W + i] = wet[j * W + i] ? floor(level, x, z) : sea;
            }
        }
        final int[] med = new int[W * H];
        final int[] buf = new int[(2 * r + 1) * (2 * r + 1)];
        for (int i = 0; i < W; i++) {
            for (int j = 0; j < H; j++) {
                int n = 0;
                for (int a = Math.max(0, i - r); a <= Math.min(W - 1, i + r); a++)
                    for (int b = Math.max(0, j - r); b <= Math.min(H - 1, j + r); b++) buf[n++] = f[b * W + a];
                Arrays.sort(buf, 0, n);
                // When n is even this takes the upper of the two middle values. For a corner
                // window with r=1, n=4 and the third-smallest value is used.
                med[j * W + i] = buf[n / 2];
            }
        }
        // Examples: r=1 gives q=1, because r/2 is 0; r=5 gives q=2.
        final int q = Math.max(1, r / 2);
        int done = 0;
        final RandomSource rnd = RandomSource.create(x0 * 17L + z0);
        for (int i = 0; i < W; i++) {
            for (int j = 0; j < H; j++) {
                if (!wet[j * W + i]) continue;
                long sum = 0;
                int n = 0;
                for (int a = Math.max(0, i - q); a <= Math.min(W - 1, i + q); a++)
                    for (int b = Math.max(0, j - q); b <= Math.min(H - 1, j + q); b++) {
                        sum += med[b * W + a];
                        n++;
                    }
                final int target = Math.min(sea - 2, (int) Math.round((double) sum / n));
                final int x = x0 + i, z = z0 + j;
                // Targets are compared with the height snapshot in f, not the live world.
                // Reshaping one column therefore never changes the targets of the columns after
                // it.
                if (Math.abs(target - f[j * W + i]) >= 1) reshape(level, x, z, target, sea, rnd);
                // plant is called with chance 1.0, so this 6% roll is the only random gate. The
                // floor and depth checks inside plant still apply.
                if (rnd.nextFloat() < 0.06f) plant(level, x, z, sea, rnd, 1.0);
                done++;
            }
        }
        return done;
    }

    private static boolean isWaterColumn(final ServerLevel level, final int x, final int z, final int sea) {
        // Loading the chunk first makes sure the reads below see the real blocks.
        level.getChunk(x >> 4, z >> 4);
        return level.getBlockState(new BlockPos(x, sea, z)).is(Blocks.WATER)
                && level.getBlockState(new BlockPos(x, sea + 1, z)).isAir();
    }

    private static int floor(final ServerLevel level, final int x, final int z) {
        level.getChunk(x >> 4, z >> 4);
        final int sea = level.getSeaLevel() - 1;
        final BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos(x, sea, z);
        int y = sea;
        // The walk goes down from the surface layer through water, seagrass and kelp. It returns
        // the first other block, which may be air, or the minimum build height if nothing else is
        // found.
        while (y > level.getMinBuildHeight()) {
            final BlockState st = level.getBlockState(m.setY(y));
            if (st.is(Blocks.WATER) || st.is(Blocks.SEAGRASS) || st.is(Blocks.TALL_SEAGRASS)
                    || st.is(Blocks.KELP) || st.is(Blocks.KELP_PLANT)) {
                y--;
                continue;
            }
            break;
        }
        return y;
    }

    /** Re-cut the floor of a water column at {@code target}, keeping everything above clean. */
    private static void reshape(final ServerLevel level, final int x, final int z, final int target, final int sea, final RandomSource rnd) {
        final int cur = floor(level, x, z);
        final BlockState water = Blocks.WATER.defaultBlockState();
        final BlockState top = rnd.nextFloat() < 0.18f ? Blocks.GRAVEL.defaultBlockState() : Blocks.SAND.defaultBlockState();
        // This only runs when the target is below the current floor: the cut-away blocks become
        // water. When the target is higher, the loop is empty.
        for (int y = target + 1; y <= Math.max(cur, target); y++) {
            level.setBlock(new BlockPos(x, y, z), water, 2);
        }
        // Below target-2, only air or water is filled with stone, so existing rock stays. The top
        // three layers are forced to sand, and the top block is the gravel-or-sand pick. Example:
        // cur=40, target=43 fills 36..40 only if empty, sets 41..42 to sand and sets 43 to the top
        // block.
        for (int y = Math.min(cur, target) - 4; y <= target; y++) {
            final BlockPos p = new BlockPos(x, y, z);
            final BlockState st = level.getBlockState(p);
            if (y < target - 2) {
                if (st.isAir() || st.is(Blocks.WATER)) level.setBlock(p, Blocks.STONE.defaultBlockState(), 2);
            } else {
                level.setBlock(p, y == target ? top : Blocks.SAND.defaultBlockState(), 2);
            }
        }
        // Anything left above the new floor, such as old seagrass or kelp, is replaced with water
        // up to the surface layer.
        for (int y = target + 1; y <= sea; y++) {
            final BlockPos p = new BlockPos(x, y, z);
            if (!level.getBlockState(p).is(Blocks.WATER)) level.setBlock(p, water, 2);
        }
    }

    /** Scatters seagrass or the occasional kelp on sand or gravel floor, with the given chance. */
    private static void plant(final ServerLevel level, final int x, final int z, final int sea, final RandomSource rnd, final double chance) {
        final int f = floor(level, x, z);
        final BlockPos base = new BlockPos(x, f + 1, z);
        // The chance roll is drawn only when the block above the floor is water.
        if (!level.getBlockState(base).is(Blocks.WATER) || rnd.nextDouble() > chance) return;
        if (!level.getBlockState(base.below()).is(Blocks.SAND) && !level.getBlockState(base.below()).is(Blocks.GRAVEL)) return;
        final int depth = sea - f;
        if (depth >= 5 && rnd.nextFloat() < 0.45f) {
            // The kelp tip ends at most at sea-2. With depth=10, h falls in 2..7; with depth=5, h
            // is always 2.
            final int h = Math.min(depth - 3, 2 + rnd.nextInt(Math.max(1, depth - 3)));
            for (int i = 0; i < h; i++) level.setBlock(base.above(i), Blocks.KELP_PLANT.defaultBlockState(), 2);
            level.setBlock(base.above(h), Blocks.KELP.defaultBlockState(), 2);
        } else if (depth >= 2) {
            level.setBlock(base, Blocks.SEAGRASS.defaultBlockState(), 2);
        }
    }
}
