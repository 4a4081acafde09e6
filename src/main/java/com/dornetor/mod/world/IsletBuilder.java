/*
 * Reshapes the terrain around a 32×32 plot into an island and can lay spruce boardwalks across
 * water. build walks every column within 34 blocks of the plot centre and computes a target height
 * from the distance outside the plot square and a wavy edge radius. column then rebuilds each
 * column from the first solid block below the water line upward, fills water and clears air above.
 * bridge and boardwalk look for water columns and stamp deck pieces, passing a running count that
 * deck uses to place a post on every sixth piece. All randomness in build comes from one
 * RandomSource seeded from the given seed.
 */
package com.dornetor.mod.world;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Baut eine kleine Insel um ein Plot: im Plot-Quadrat flach auf Bodenhöhe,
 * außerhalb seicht abfallend bis unter den Meeresspiegel. Der Rand wird mit
 * einer Wellenfunktion gekerbt, damit keine perfekt runde Fläche entsteht.
 *
 * <p>Mit Brücken- und Steg-Helfern, die Fichtenholz-Stege über das Wasser
 * legen.</p>
 */
public final class IsletBuilder {
    private IsletBuilder() {}

    /** Spielfeld-Kante eines Plots in Blöcken. */
    public static final int PLOT = 32;

    /** Höhe der Inselfläche und der Stege. */
    private static final int GROUND = 64;

    /** Standard-Variante: Insel mit Steg. */
    public static int build(ServerLevel level, int px0, int pz0, long seed) {
        return build(level, px0, pz0, seed, true);
    }

    /**
     * Schreibt die Insel.
     * @param bridgeToCenter {@code true} = zusätzlich einen Holzsteg Richtung
     *   Ursprung bauen; {@code false} = ohne Steg.
     * @return Länge des Stegs in Blöcken (0 ohne Steg).
     */
    public static int build(ServerLevel level, int px0, int pz0, long seed, boolean bridgeToCenter) {
        RandomSource rnd = RandomSource.create(seed);
        // sea is the y of the topmost water layer, one below the level's sea level.
        int sea = level.getSeaLevel() - 1;
        // The plot centre, 16 blocks in from the corner px0, pz0.
        double cx = px0 + 16.0, cz = pz0 + 16.0;

        // Fünf Phasen werden gezogen, drei davon formen den Rand.
        double p1 = rnd.nextDouble() * Math.PI * 2, p2 = rnd.nextDouble() * Math.PI * 2,
               p3 = rnd.nextDouble() * Math.PI * 2, p4 = rnd.nextDouble() * Math.PI * 2,
               p5 = rnd.nextDouble() * Math.PI * 2;

        // Suchradius um den Plot-Mittelpunkt.
        int reach = 34;
        // reach 34 covers the largest possible edge: the three sine amplitudes sum to 5.5, so
        // edgeR ranges from 21.5 to 32.5.
        for (int x = (int) cx - reach; x <= (int) cx + reach; x++) {
            for (int z = (int) cz - reach; z <= (int) cz + reach; z++) {
                double dx = x + 0.5 - cx, dz = z + 0.5 - cz;
                double ang = Math.atan2(dz, dx);
                // Gewellter Rand statt Kreis.
                double wobble = 2.5 * Math.sin(ang * 2 + p1)
                              + 1.8 * Math.sin(ang * 3 + p2)
                              + 1.2 * Math.sin(ang * 5 + p3);
                double edgeR = 27.0 + wobble;
                // Abstand außerhalb des Plot-Quadrats.
                double over = Math.max(0, Math.abs(dx) - 16), overZ = Math.max(0, Math.abs(dz) - 16);
                double outPlot = Math.sqrt(over * over + overZ * overZ); // außerhalb des Quadrats
                double dist = Math.sqrt(dx * dx + dz * dz);
                double inPlot = Math.max(Math.abs(dx), Math.abs(dz)); // 0..16 im Quadrat
                // Inside the square soft is the plain distance; outside it is reduced by outPlot,
                // and edgeR - soft becomes the room left for the slope.
                double soft = inPlot <= 16 ? dist : dist - outPlot;
                // Columns inside the square are always kept; outside it, only those within edgeR
                // of the centre.
                if (outPlot > 0 && dist > edgeR) continue; // jenseits des Randes
                // Im Plot flach auf Bodenhöhe, außerhalb fällt's seicht ab.
                int top;
                if (outPlot == 0) {
                    top = GROUND;
                } else {
                    // The drop is quadratic in t, up to 7.5 blocks, plus ±0.3 jitter; max(2, …)
                    // keeps the divisor at least 2. Example due east at dx=20.5, dz=0.5 with edgeR
                    // 27: outPlot is 4.5, soft about 16.0, maxFall about 11.0 and t about 0.41, so
                    // top is about 62.7 before jitter and rounds to 62 or 63.
                    double maxFall = Math.max(2, edgeR - soft);
                    double t = Math.min(1, outPlot / maxFall);
                    top = (int) Math.round(GROUND - t * t * 7.5 + (rnd.nextDouble() - 0.5) * 0.6);
                }
                // Columns outside the plot that end at or one above the water line get a sand top
                // and sand subsoil instead of grass and dirt.
                boolean beachCap = outPlot > 0 && top <= sea + 1;
                // Only a ring 1.5 to 9 blocks beyond the plot edge is eligible for plants.
                boolean decorate = outPlot > 1.5 && outPlot < 9;
                column(level, x, z, top, sea, beachCap, rnd, decorate);
            }
        }
        return bridgeToCenter ? bridge(level, cx, cz, sea, rnd) : 0;
    }

    private static void column(ServerLevel level, int x, int z, int top, int sea,
                               boolean beachCap, RandomSource rnd, boolean decorate) {
        // Loads the chunk before blocks in it are read and written.
        level.getChunk(x >> 4, z >> 4);
        // Bis zum festen Boden hinunter, dann Schicht für Schicht neu.
        int floor = sea;
        // Scans down from the water surface to the first solid block; if top is at or below that
        // floor, the fill loop writes nothing.
        while (floor > level.getMinBuildHeight()
                && !level.getBlockState(new BlockPos(x, floor, z)).isSolid()) floor--;
        for (int y = floor + 1; y <= top; y++) {
            BlockState s;
            // The top block is grass above the water unless beachCap is set, else sand. The three
            // blocks below are sand on beaches or underwater and dirt otherwise; everything deeper
            // is stone.
            if (y == top) {
                s = top > sea ? (beachCap ? Blocks.SAND.defaultBlockState()
                        : Blocks.GRASS_BLOCK.defaultBlockState())
                        : Blocks.SAND.defaultBlockState();
            } else if (y >= top - 3) {
                s = beachCap || top <= sea ? Blocks.SAND.defaultBlockState()
                        : Blocks.DIRT.defaultBlockState();
            } else {
                s = Blocks.STONE.defaultBlockState();
            }
            level.setBlock(new BlockPos(x, y, z), s, Block.UPDATE_CLIENTS);
        }
        // Wasserspiegel auffüllen, darüber Platz schaffen.
        for (int y = top + 1; y <= sea + 12; y++) {
            BlockPos p = new BlockPos(x, y, z);
            // Up to sea the column gets water, above it air up to sea + 12; blocks already of the
            // wanted type are not rewritten.
            BlockState want = y <= sea ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState();
            if (!level.getBlockState(p).is(want.getBlock())) level.setBlock(p, want, Block.UPDATE_CLIENTS);
        }
        // Dekoration nur auf grasigen Flächen über dem Pegel (Sandflächen bleiben nackt).
        if (decorate && top > sea && !beachCap) {
            // 25 % short grass, 6 % a flower (half poppy, a quarter each dandelion and
            // cornflower), the rest bare.
            float rr = rnd.nextFloat();
            if (rr < 0.25f) level.setBlock(new BlockPos(x, top + 1, z), Blocks.SHORT_GRASS.defaultBlockState(), Block.UPDATE_CLIENTS);
            else if (rr < 0.31f) {
                level.setBlock(new BlockPos(x, top + 1, z),
                        (rnd.nextBoolean() ? Blocks.POPPY : (rnd.nextBoolean() ? Blocks.DANDELION : Blocks.CORNFLOWER)).defaultBlockState(),
                        Block.UPDATE_CLIENTS);
            }
        }
    }

    /** Legt einen Holzsteg von (x1, z1) entlang x bis x2, dann entlang z bis z2,
     *  überall dort, wo Wasser ist.
     *  @return Anzahl der gelegten Stegstücke */
    public static int boardwalk(ServerLevel level, int x1, int z1, int x2, int z2) {
        int sea = level.getSeaLevel() - 1;
        int len = 0;
        // Walks x from x1 toward x2 on row z1, excluding x2, then z from z1 through z2 on column
        // x2, so the corner is visited once. Example from (0,0) to (3,2): (0,0), (1,0), (2,0),
        // then (3,0), (3,1), (3,2). len counts only water pieces and feeds deck's post spacing.
        int sx = Integer.signum(x2 - x1), sz = Integer.signum(z2 - z1);
        for (int x = x1; sx != 0 && x != x2; x += sx) {
            if (water(level, x, z1, sea)) deck(level, x, z1, true, len++);
        }
        // Without a z leg the end point x2, z1 would be skipped; equal start and end yield a
        // single piece.
        if (sz == 0) {
            if (water(level, x2, z1, sea)) deck(level, x2, z1, true, len++);
            return len;
        }
        for (int z = z1; z != z2 + sz; z += sz) {
            if (water(level, x2, z, sea)) deck(level, x2, z, false, len++);
        }
        return len;
    }

    /**
     * Holzsteg von der Insel entlang der dominanten Achse Richtung Ursprung.
     * Beginnt am Plot-Rand, legt über jedem Wasserblock ein Stück und endet am
     * ersten Land, nachdem mehr als drei Wasserblöcke überquert wurden.
     * @return Länge des Stegs in Blöcken
     */
    private static int bridge(ServerLevel level, double cx, double cz, int sea, RandomSource rnd) {
        // Runs along whichever axis the centre is farther out on, stepping toward zero from the
        // plot edge 16 blocks from the centre, for at most 400 blocks.
        boolean alongX = Math.abs(cx) >= Math.abs(cz);
        int dir = alongX ? (cx > 0 ? -1 : 1) : (cz > 0 ? -1 : 1);
        int x0 = (int) Math.floor(cx), z0 = (int) Math.floor(cz);
        int a = (alongX ? x0 : z0) + dir * 16;
        int written = 0, onWater = 0;
        for (int i = 0; i < 400; i++, a += dir) {
            int x = alongX ? a : x0;
            int z = alongX ? z0 : a;
            // Land met before four water blocks have been crossed, such as the island's own shore,
            // is passed over; later land ends the bridge.
            if (!water(level, x, z, sea)) {
                if (onWater > 3) return written;
            } else {
                onWater++;
                deck(level, x, z, alongX, written++);
            }
        }
        return written;
    }

    /** Wasser (auch mit Seetang/Seegras) auf Meereshöhe und darüber nichts Festes. */
    private static boolean water(ServerLevel level, int x, int z, int sea) {
        // Loads the chunk before reading the sea-level block and the one above it.
        level.getChunk(x >> 4, z >> 4);
        BlockState surf = level.getBlockState(new BlockPos(x, sea, z));
        return (surf.is(Blocks.WATER) || surf.is(Blocks.KELP) || surf.is(Blocks.KELP_PLANT)
                || surf.is(Blocks.SEAGRASS) || surf.is(Blocks.TALL_SEAGRASS))
                && !level.getBlockState(new BlockPos(x, sea + 1, z)).isSolid();
    }

    /** Ein drei Blöcke breites Stegstück mit Geländer; jedes sechste Stück bekommt
     *  Pfosten mit Laterne und Stützen bis zum Grund. */
    private static void deck(ServerLevel level, int x, int z, boolean alongX, int len) {
        // The deck height is fixed at GROUND, whatever the level's sea level is.
        int deck = GROUND;
        // Three planks across the walking direction, each with three blocks of headroom cleared
        // above.
        for (int w = -1; w <= 1; w++) {
            int bx = alongX ? x : x + w;
            int bz = alongX ? z + w : z;
            level.setBlock(new BlockPos(bx, deck, bz), Blocks.SPRUCE_PLANKS.defaultBlockState(), Block.UPDATE_CLIENTS);
            for (int y = deck + 1; y <= deck + 3; y++) {
                level.setBlock(new BlockPos(bx, y, bz), Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            }
        }
        for (int w : new int[]{-2, 2}) {
            int bx = alongX ? x : x + w;
            int bz = alongX ? z + w : z;
            // Vorhandene Planken (z. B. kreuzender Steg) nicht mit Geländer überbauen.
            if (level.getBlockState(new BlockPos(bx, deck, bz)).is(Blocks.SPRUCE_PLANKS)) continue;
            BlockPos rail = new BlockPos(bx, deck + 1, bz);
            // Edge blocks at ±2 become a log at deck height, topped by a fence joined along the
            // walk direction, or by a log post on pieces whose len is a multiple of 6, the first
            // piece included.
            level.setBlock(new BlockPos(bx, deck, bz), Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState(), Block.UPDATE_CLIENTS);
            boolean post = len % 6 == 0;
            level.setBlock(rail,
                    post ? Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState()
                            : Blocks.DARK_OAK_FENCE.defaultBlockState()
                                    .setValue(alongX ? FenceBlock.EAST : FenceBlock.NORTH, true)
                                    .setValue(alongX ? FenceBlock.WEST : FenceBlock.SOUTH, true),
                    Block.UPDATE_CLIENTS);
            if (post) {
                // A post carries a lantern and gets a spruce log pillar downward until the first
                // solid block or the build floor.
                level.setBlock(rail.above(), Blocks.LANTERN.defaultBlockState(), Block.UPDATE_CLIENTS);
                for (int y = deck - 1; y > level.getMinBuildHeight(); y--) {
                    BlockPos p = new BlockPos(bx, y, bz);
                    if (level.getBlockState(p).isSolid()) break;
                    level.setBlock(p, Blocks.SPRUCE_LOG.defaultBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        }
    }
}
