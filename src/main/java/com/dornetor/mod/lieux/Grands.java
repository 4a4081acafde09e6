/*
 * Builds two large walled compounds, a castle and a palace, into the world through a shared Bati
 * builder b, and returns a one-line summary of each. chateau and palais each anchor a Bati.Frame
 * on the terrain and lay floors and walls in frame-local coordinates with b.set. They then call
 * the shared pieces (turret, keep, logis, roundTower), which rely on the geometric helpers ring,
 * spire, cone, dome, inward and rose. The code relies on a later write replacing an earlier one at
 * the same cell, so the order of calls decides which block remains. Both builders set b.style and
 * draw from b.rng, and both finish with clearTrees, blend and path on b.
 */
package com.dornetor.mod.lieux;

import com.dornetor.mod.FoxBlocks;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Les grands lieux : château (planche B) et palais (planche C).
 */
public final class Grands {
    /**
     * Private and empty: every member is static, so no instance is ever created here.
     */
    private Grands() {
    }

    /**
     * Stair and full block shared by every stepped spire (turrets and keep); SPIRE is also the
     * stair handed to hipRoof for the water tower roof.
     */
    static final Block SPIRE = Blocks.DEEPSLATE_TILE_STAIRS;
    static final Block SPIRE_FULL = Blocks.DEEPSLATE_TILES;
    /**
     * BLUE is null, so when roundTower passes it to cone, the stair == null branch is taken and
     * every step of the blue cone is laid as a full BLUE_FULL block.
     */
    static final Block BLUE = null;
    /**
     * Full block of both the round towers' cones and the palace dome.
     */
    static final Block BLUE_FULL = Blocks.LAPIS_BLOCK;

    // ───────── Briques d'ensemble ─────────

    /** Bordure d'un rectangle x0,z0..x1,z1 (bornes incluses) : blocs pleins si
     *  full est donné, sinon escaliers tournés vers l'intérieur. L'intérieur
     *  n'est pas touché. */
    static void ring(Bati b, Bati.Frame f, int x0, int z0, int x1, int z1, int y, BlockState full, Block stair) {
        // Walks the whole rectangle and keeps only boundary cells, so the cost grows with the
        // area; with x0 > x1 or z0 > z1 nothing is placed.
        for (int lx = x0; lx <= x1; lx++) {
            for (int lz = z0; lz <= z1; lz++) {
                boolean edge = lx == x0 || lx == x1 || lz == z0 || lz == z1;
                if (!edge) continue;
                if (full != null) {
                    b.set(f, lx, y, lz, full);
                } else {
                    // The z tests come first, so corners take SOUTH or NORTH. For 0..4 by 0..4:
                    // (0,0) and (3,0) face SOUTH, (4,4) faces NORTH, (0,2) faces EAST and (4,2)
                    // faces WEST.
                    Direction in = lz == z0 ? Direction.SOUTH : lz == z1 ? Direction.NORTH
                            : lx == x0 ? Direction.EAST : Direction.WEST;
                    b.set(f, lx, y, lz, Bati.stairs(stair, in, false));
                }
            }
        }
    }

    /**
     * Flèche à PALIERS : liseré, anneau plein, liseré… monte jusqu'à l'apex,
     * puis tige + paratonnerre. Retourne l'apex.
     */
    static int spire(Bati b, Bati.Frame f, int lx0, int lz0, int lx1, int lz1,
                     int top, Block stair, Block full) {
        // Trace for a turret outline -1..5: stair ring at top, then shrink to 0..4; full ring at
        // top+1 with stairs at top+2; shrink to 1..3; full ring at top+3 with stairs at top+4;
        // shrink to 2..2 at top+5, where the loop stops.
        int x0 = lx0, x1 = lx1, z0 = lz0, z1 = lz1, y = top;
        ring(b, f, x0, z0, x1, z1, y, null, stair);
        // Shrinking by one on each side before the loop puts the first full ring one level up and
        // one block inside the starting stair ring.
        x0++; x1--; z0++; z1--; y++;
        // Runs while the inner rectangle spans at least three cells on both axes; each pass adds a
        // full ring topped by a stair ring, two levels per tier.
        while (x1 - x0 >= 2 && z1 - z0 >= 2) {
            ring(b, f, x0, z0, x1, z1, y, Bati.st(full), stair);
            ring(b, f, x0, z0, x1, z1, y + 1, null, stair);
            x0++; x1--; z0++; z1--; y += 2;
        }
        // For the odd squares passed by turret and keep, what remains after the loop is a single
        // column, filled two levels high.
        for (int lx = x0; lx <= x1; lx++) // chapeau plein
            for (int lz = z0; lz <= z1; lz++) {
                b.set(f, lx, y, lz, Bati.st(full));
                b.set(f, lx, y + 1, lz, Bati.st(full));
            }
        // Integer centre of the remaining cap; in the turret trace this is 2, so the rod lands at
        // top+8 over (ax+2, az+2).
        int mx = (x0 + x1) / 2, mz = (z0 + z1) / 2;
        b.set(f, mx, y + 2, mz, Bati.st(full));
        b.set(f, mx, y + 3, mz, Bati.st(Blocks.LIGHTNING_ROD));
        // Returns the rod's own level, which turret and keep reuse to clear the rod and mount the
        // flag in the same cell.
        return y + 3;
    }

    /** Sens d'un escalier posé au bord d'une surface CIRCULAIRE, selon le
     *  décalage (dx,dz) depuis le centre : tourné vers l'intérieur. */
    static Direction inward(int dx, int dz) {
        // Ties go to the x axis. Examples: dx=3, dz=-1 gives WEST; dx=-2, dz=2 gives EAST; dx=0,
        // dz=5 gives NORTH; the centre (0,0) gives EAST.
        return Math.abs(dx) >= Math.abs(dz)
                ? (dx > 0 ? Direction.WEST : Direction.EAST)
                : (dz > 0 ? Direction.NORTH : Direction.SOUTH);
    }

    /**
     * Cône à gradins : anneaux de rayon décroissant d'un bloc, deux blocs de
     * haut par couche (plein dessous, escalier ou plein dessus), puis une
     * tige et une pomme d'or. Retourne l'apex.
     */
    static int cone(Bati b, int cx, int cz, double R, int y0, Block stair, Block full) {
        // Trace for roundTower's R=5.5: radii 5.5, 4.5, 3.5, 2.5, 1.5 and 0.5 (0.5 still exceeds
        // 0.4), so six tiers. The first occupies y0 alone; the others take two levels each, from
        // y0+1..2 up to y0+9..10, leaving y at y0+11.
        int y = y0;
        boolean first = true;
        for (double r = R; r > 0.4; r -= 1.0) {
            // k bounds the scan square just past the annulus's outer edge; r=5.5 gives k=6.
            int k = (int) Math.ceil(r + 0.5);
            for (int dx = -k; dx <= k; dx++)
                for (int dz = -k; dz <= k; dz++) {
                    double d = Math.hypot(dx, dz);
                    // Keeps the one-block band r-0.5 < d <= r+0.5; for r=0.5 this is 0 < d <= 1,
                    // which excludes the centre cell itself.
                    if (d > r + 0.5 || d <= r - 0.5) continue;
                    // The first, widest tier is a single layer with no fill; later tiers get a
                    // full block under the step, closing the gap above the ring below.
                    if (!first) b.set(cx + dx, y, cz + dz, Bati.st(full)); // remplissage sous le gradin
                    // With a null stair the upper layer is also full; otherwise inward() turns the
                    // step toward the axis.
                    b.set(cx + dx, first ? y : y + 1, cz + dz,
                            stair == null ? Bati.st(full) : Bati.stairs(stair, inward(dx, dz), false));
                }
            // One level after the first tier and two after each later one; this has to follow the
            // placement because it moves the next tier's base.
            y += first ? 1 : 2;
            first = false;
        }
        // Two-block stem on the axis, then the gold block; in the R=5.5 trace they sit at y0+11,
        // y0+12 and y0+13.
        for (int i = 0; i < 2; i++) b.set(cx, y + i, cz, Bati.st(full));
        b.set(cx, y + 2, cz, Bati.st(Blocks.GOLD_BLOCK)); // pomme
        // Returns the level just above the gold block (y0+14 in the trace), where roundTower
        // plants its flag.
        return y + 3;
    }

    /** Dôme : coupes horizontales d'une calotte d'ellipsoïde, une coque
     *  d'environ un bloc d'épaisseur. Retourne le bloc au-dessus de l'apex. */
    static int dome(Bati b, int cx, int cz, int y0, double R, int H, Block full) {
        // Layers h=0..H fill y0 to y0+H; each is an annulus from the current slice radius inward
        // to the smaller of the next slice radius and one block in, so neighbouring layers overlap
        // and leave no gaps from outside.
        for (int h = 0; h <= H; h++) {
            // Slice radius of an ellipsoid of height H+0.6 rather than H, so the top layer keeps a
            // nonzero radius. With R=6.5 and H=6, h=0 gives 6.5 and h=6 gives about 2.71.
            double rr = R * Math.sqrt(Math.max(0, 1 - Math.pow(h / (H + 0.6), 2)));
            // Radius of the layer above; it is zero at the top layer, which makes inner negative
            // and turns that layer into a solid disc.
            double rn = h == H ? 0 : R * Math.sqrt(Math.max(0, 1 - Math.pow((h + 1) / (H + 0.6), 2)));
            // Example for R=6.5, H=6 at h=0: rn≈6.43 and rr-1=5.5, so inner=5.15 and the shell is
            // 5.15 < d <= 6.85, about two cells thick.
            double inner = Math.min(rr - 1, rn) - 0.35; // coque fermée d'une couche à l'autre
            int k = (int) Math.ceil(rr + 1);
            for (int dx = -k; dx <= k; dx++) for (int dz = -k; dz <= k; dz++) {
                double d = Math.hypot(dx, dz);
                if (d <= rr + 0.35 && d > inner) b.set(cx + dx, y0 + h, cz + dz, Bati.st(full));
            }
        }
        // One level above the top layer; palais puts its gold block and rod there.
        return y0 + H + 1;
    }

    /** Rosace : anneau de pierre, cœur jaune, rais noirs, remplissage rouge
     *  au centre et orange au bord — en panneaux de verre teinté, dans le plan lz. */
    static void rose(Bati b, Bati.Frame f, int cx, int cy, int lz, double R) {
        // Half-width k=ceil(R+0.5): for R=3.3 that is 4, and cells beyond d=3.75 are skipped.
        int k = (int) Math.ceil(R + 0.5);
        for (int dx = -k; dx <= k; dx++) for (int dy = -k; dy <= k; dy++) {
            double d = Math.hypot(dx, dy);
            if (d > R + 0.45) continue;
            // Bands are tested in order, so the ring wins over the rays. For R=3.3: ring 2.75 < d
            // <= 3.75, core only the centre (d < 0.9), rays on the axes and diagonals inside, red
            // below d=1.95 and orange from there to the ring.
            BlockState s;
            if (d > R - 0.55) s = Bati.st(Blocks.CHISELED_STONE_BRICKS); // anneau
            else if (d < 0.9) s = Bati.st(Blocks.YELLOW_STAINED_GLASS_PANE); // cœur
            else if (dx == 0 || dy == 0 || Math.abs(dx) == Math.abs(dy)) // rais
                s = Bati.st(Blocks.BLACK_STAINED_GLASS_PANE);
            else s = (d < R / 2 + 0.3) ? Bati.st(Blocks.RED_STAINED_GLASS_PANE)
                    : Bati.st(Blocks.ORANGE_STAINED_GLASS_PANE);
            // dx runs along local x and dy along height at one local depth lz, so the rose stands
            // upright in a wall that faces along z.
            b.set(f, cx + dx, cy + dy, lz, s);
        }
    }

    // ════════════════════════════════════════════════════════════════
    // CHÂTEAU — planche B (45×37)
    // ════════════════════════════════════════════════════════════════
    public static String chateau(Bati b, int cx, int cz, Direction face) {
        // All random picks below draw from b.rng in sequence, so adding or removing a draw shifts
        // every later choice in the same build.
        RandomSource r = b.rng;
        b.style = Pieces.Style.ARDOISE;
        // W×D is the outer footprint, wt the curtain height, walk the walkway level one below it,
        // and gx the gate's centre column, the middle of 0..44.
        final int W = 45, D = 37, wt = 8, walk = wt - 1, gx = 22;
        // The frame is anchored at height 0 first so the footprint can be sampled before y0 is
        // known.
        Bati.Frame f0 = Bati.Frame.centered(cx, cz, 0, W, D, face);
        // Two height samples over the footprint from b.percentile: base at 0.4 and hi at 0.92.
        int base = b.percentile(f0.rect(), 0.4);
        int hi = b.percentile(f0.rect(), 0.92);
        // Example: base 64 and hi 70 give max(70, 72) = 72, so the courtyard sits 8 above base,
        // the raise the returned text reports.
        int y0 = Math.max(base + 6, hi + 2);     // cour perchée au-dessus du relief
        // All later frame-local heights are offsets from y0: -1 is the courtyard floor and 0 the
        // first level above it.
        Bati.Frame f = f0.atY(y0);
        b.seat(f, 34);

        // sol de la cour : herbe/mousse à taches, dallage, pierre
        for (int lx = 1; lx < W - 1; lx++)
            for (int lz = 1; lz < D - 1; lz++) {
                // Noise is sampled at doubled world coordinates for a finer grain; thresholds pick
                // grass above 0.5, moss above 0.3, paving above -0.2, and stone bricks below that,
                // a third of them mossy.
                double n = b.noise(f.x(lx, lz) * 2, f.z(lx, lz) * 2);
                b.set(f, lx, -1, lz, n > 0.5 ? Bati.st(Blocks.GRASS_BLOCK)
                        : n > 0.3 ? Bati.st(Blocks.MOSS_BLOCK)
                        : n > -0.2 ? b.paving()
                        : (r.nextInt(3) == 0 ? Bati.st(Blocks.MOSSY_STONE_BRICKS) : Bati.st(Blocks.STONE_BRICKS)));
            }

        // murailles à créneaux alternés, chemin de ronde derrière
        for (int lx = 0; lx < W; lx++)
            for (int lz = 0; lz < D; lz++) {
                // Distance to the nearest outer edge: 0 is the curtain and 1 the walkway strip
                // inside it; deeper cells stay courtyard.
                int ring = Math.min(Math.min(lx, W - 1 - lx), Math.min(lz, D - 1 - lz));
                if (ring == 0) {
                    for (int ly = 0; ly <= wt; ly++)
                        b.set(f, lx, ly, lz, ly == 0 ? b.rough() : b.stone());
                    // Crenels go on even lx+lz. The lantern test needs (lx+lz)%14 == 7, which is
                    // always odd, so lanterns only fill gaps between crenels, every 14th cell
                    // along a side.
                    if ((lx + lz) % 2 == 0) b.set(f, lx, wt + 1, lz, b.stone()); // créneaux
                    else if ((lx + lz) % 14 == 7) b.set(f, lx, wt + 1, lz, Bati.st(Blocks.LANTERN));
                } else if (ring == 1) {
                    // The inner strip is solid up to walk and capped by a slab, one level below
                    // the curtain top.
                    for (int ly = 0; ly <= walk; ly++)
                        b.set(f, lx, ly, lz, ly == walk ? Bati.slab(Blocks.SPRUCE_SLAB, true) : b.stone());
                }
            }

        // escaliers montant au chemin de ronde
        for (int sxw : new int[]{2, W - 3}) {
            // Two straight flights at lx=2 and lx=W-3 climb south from lz=6. Step k stands at
            // height k on lz=6+k with stone below it, so the last step (k=7) reaches walk at
            // lz=13.
            for (int k = 0; k <= walk; k++) {
                b.set(f, sxw, k, 6 + k, Bati.stairs(Blocks.STONE_BRICK_STAIRS, Direction.SOUTH, false));
                for (int ly = 0; ly < k; ly++) b.set(f, sxw, ly, 6 + k, b.stone());
            }
        }

        // 4 tours carrées aux angles
        turret(b, f, 0, 0, wt + 7, true);
        // The four corner turrets fill the 5×5 squares at x 0 or 40 and z 0 or 32, height wt+7=15;
        // only the diagonal pair at (0,0) and (40,32) carries flags.
        turret(b, f, W - 5, 0, wt + 7, false);
        turret(b, f, 0, D - 5, wt + 7, false);
        turret(b, f, W - 5, D - 5, wt + 7, true);

        // 2 tours d'entrée + porte-herse
        for (int sxw : new int[]{16, W - 21}) {
            // The gate towers protrude two rows outside the curtain (lz -2..-1), so that strip is
            // seated to y0 first; towers at lx 16..20 and 24..28 leave exactly the 21..23 passage
            // between them.
            b.seat(Bati.Rect.of(f.x(sxw, -2), f.z(sxw, -2), f.x(sxw + 4, -1), f.z(sxw + 4, -1)),
                    y0, 16);
            turret(b, f, sxw, -2, wt + 5, true);
            b.banner(f, sxw + 2, wt, -3, Direction.NORTH);
        }
        // Gate columns gx-1..gx+1, that is 21..23.
        for (int lx = gx - 1; lx <= gx + 1; lx++) {
            for (int lz = 0; lz <= 1; lz++) { // passage dans la courtine
                // Cuts a three-high opening through both wall rows, lz 0 and 1.
                for (int ly = 0; ly <= 3; ly++) b.set(f, lx, ly, lz, Bati.st(Blocks.AIR));
                // Iron bars on the outer row and stone on the inner row at level 4; the two outer
                // bars are replaced right after the loop.
                b.set(f, lx, 4, lz, lz == 0 ? Bati.st(Blocks.IRON_BARS) : b.stone());
                b.set(f, lx, -1, lz, Bati.st(Blocks.STONE_BRICKS));
            }
            for (int lz = -2; lz <= -1; lz++) { // avant-porte sur socle, vide dégagé
                // The forecourt column is filled with rough stone from two below the ground (or
                // from y0-2, if lower) up to y0-2, so it reaches the terrain even where the ground
                // is above y0.
                int g = b.ground(f.x(lx, lz), f.z(lx, lz));
                for (int y = Math.min(g - 2, y0 - 2); y <= y0 - 2; y++)
                    b.set(f.x(lx, lz), y, f.z(lx, lz), b.rough());
                b.set(f, lx, -1, lz, Bati.st(Blocks.STONE_BRICKS));
                for (int ly = 0; ly <= 4; ly++) b.set(f, lx, ly, lz, Bati.st(Blocks.AIR));
            }
            // The lintel spans the forecourt's outer row, above the five levels cleared there.
            b.set(f, lx, walk, -1, Bati.stairs(Blocks.STONE_BRICK_STAIRS, Direction.SOUTH, true)); // linteau
        }
        // These have to come after the gate loop: they overwrite the end bars at level 4, leaving
        // the central bar between arch stairs.
        b.set(f, gx - 1, 4, 0, Bati.stairs(Blocks.STONE_BRICK_STAIRS, Direction.EAST, true));
        b.set(f, gx + 1, 4, 0, Bati.stairs(Blocks.STONE_BRICK_STAIRS, Direction.WEST, true));
        b.set(f, gx, 3, 1, Bati.hanging());

        // escalier d'accès : descend devant la porte jusqu'au sol,
        // garde-corps (murets + lanternes), culée en pierre sous les marches
        int front = b.ground(f.x(gx, -6), f.z(gx, -6));
        // The step count is the drop from y0 to the ground six rows out, clamped to 0..14.
        // Example: y0=72 and front=66 give 6 steps on lz -3..-8, with treads from 71 down to 66.
        int steps = Math.max(0, Math.min(14, y0 - front));
        for (int k = 1; k <= steps; k++) {
            // Each step is one row further out and one level lower (local -k), starting just past
            // the two-row forecourt.
            int lz = -2 - k;
            for (int lx = gx - 2; lx <= gx + 2; lx++) {
                boolean rail = Math.abs(lx - gx) == 2;
                int x = f.x(lx, lz), z = f.z(lx, lz);
                int g = b.ground(x, z);
                // The abutment runs from two below the ground (or from the tread, if lower) up to
                // one below the tread, so steps over a dip stay supported.
                for (int y = Math.min(g - 2, y0 - k - 1); y <= y0 - k - 1; y++)
                    b.set(x, y, z, b.rough()); // culée
                if (rail) {
                    // Rail cells at gx±2 get a brick at tread height, then a lantern on steps 1,
                    // 4, 7, 10 and 13 and a wall post elsewhere.
                    b.set(f, lx, -k, lz, Bati.st(Blocks.STONE_BRICKS));
                    b.set(f, lx, -k + 1, lz, k % 3 == 1 ? Bati.st(Blocks.LANTERN)
                            : Bati.st(Blocks.STONE_BRICK_WALL));
                } else b.set(f, lx, -k, lz, Bati.stairs(Blocks.STONE_BRICK_STAIRS, Direction.SOUTH, false));
                // Clears headroom up to four above each tread, starting one higher over rails to
                // keep the post; cells for which b.written is true are kept.
                for (int ly = -k + (rail ? 2 : 1); ly <= -k + 4; ly++)
                    if (!b.written(x, y0 + ly, z)) b.set(x, y0 + ly, z, Bati.st(Blocks.AIR)); // dégagement
            }
        }

        // donjon
        keep(b, f, 5, 22, 9, 24);
        // logis
        Bati.Frame lf = Bati.Frame.centered(f.x(38, 22), f.z(38, 22), y0, 15, 9, f.dir(Direction.WEST));
        logis(b, lf);
        // puits, érable, étal, foin et tonneaux
        Pieces.well(b, f.x(22, 17), f.z(22, 17), y0);
        // Maple tree made from FoxBlocks entries obtained through get().
        b.oak(f.x(11, 10), f.z(11, 10), FoxBlocks.MAPLE_LOG.get(), FoxBlocks.MAPLE_LEAVES.get());
        Pieces.stall(b, Bati.Frame.centered(f.x(28, 5), f.z(28, 5), y0, 4, 3, f.dir(Direction.WEST)));
        // Each spot gets hay with chance 1/3, otherwise an upward barrel, and then, in a separate
        // draw, a 1/3 chance of a barrel on top.
        for (int[] p : new int[][]{{36, 3}, {37, 3}, {36, 4}, {16, 4}, {15, 4}}) {
            b.set(f, p[0], 0, p[1], r.nextInt(3) == 0 ? Bati.st(Blocks.HAY_BLOCK)
                    : Bati.facing(Blocks.BARREL, Direction.UP));
            if (r.nextInt(3) == 0) b.set(f, p[0], 1, p[1], Bati.st(Blocks.BARREL));
        }
        // Two fences under a lantern, three levels high, at four fixed courtyard spots.
        for (int[] p : new int[][]{{18, 22}, {26, 22}, {18, 6}, {16, 31}}) { // poteaux-lanternes
            b.set(f, p[0], 0, p[1], Bati.st(Blocks.SPRUCE_FENCE));
            b.set(f, p[0], 1, p[1], Bati.st(Blocks.SPRUCE_FENCE));
            b.set(f, p[0], 2, p[1], Bati.st(Blocks.LANTERN));
        }
        // la cascade : bassin hors de la muraille, au sol, alimenté par une
        // source posée dans le mur
        int cz0 = 8;
        // pg is the ground under the basin relative to y0, usually negative because the courtyard
        // is raised; every basin height is an offset from it.
        int pg = b.ground(f.x(gx + 25, cz0), f.z(gx + 25, cz0)) - y0; // niveau du sol au bassin
        // x 45..51 lies past the east curtain at W-1=44, so the basin sits outside the wall.
        for (int lx = gx + 23; lx <= gx + 29; lx++)
            for (int lz = cz0 - 4; lz <= cz0 + 4; lz++) {
                // Elliptic distance around (gx+25.5, cz0) with half-axes 3.4 and 3.6. Examples:
                // (47,8) gives about 0.02 and (45,8) about 0.54, both water; (51,11) gives about
                // 1.06+0.69=1.75 and is skipped.
                double e = Math.pow((lx - (gx + 25.5)) / 3.4, 2) + Math.pow((lz - cz0) / 3.6, 2);
                if (e > 1.35) continue;
                // The bank is the band 1 < e <= 1.35: mossy stone at pg-1, with a fern at pg one
                // time in three.
                if (e > 1.0) { // berge de pierre moussue et fougères
                    b.set(f, lx, pg - 1, lz, r.nextBoolean()
                            ? Bati.st(Blocks.MOSSY_COBBLESTONE) : Bati.st(Blocks.MOSSY_STONE_BRICKS));
                    b.set(f, lx, pg, lz, r.nextInt(3) == 0 ? Bati.st(Blocks.FERN) : Bati.st(Blocks.AIR));
                } else { // bassin
                    // Gravel or clay floor, then water on two levels, then an optional lily pad at
                    // ground level pg.
                    b.set(f, lx, pg - 3, lz, r.nextBoolean() ? Bati.st(Blocks.GRAVEL) : Bati.st(Blocks.CLAY));
                    b.set(f, lx, pg - 2, lz, Bati.st(Blocks.WATER));
                    b.set(f, lx, pg - 1, lz, Bati.st(Blocks.WATER));
                    b.set(f, lx, pg, lz, r.nextInt(8) == 0 ? Bati.st(Blocks.LILY_PAD) : Bati.st(Blocks.AIR));
                }
                // Clears from just above pg up to courtyard level 0; this does nothing when the
                // ground is at or above y0.
                for (int ly = pg + 1; ly <= 0; ly++)
                    b.set(f, lx, ly, lz, Bati.st(Blocks.AIR)); // la trouée existe quoi qu'il arrive
            }
        // Adds the basin's bounding rectangle, with height y0+pg, to b.cores.
        b.cores.add(Bati.Core.rect(Bati.Rect.of(f.x(gx + 23, cz0 - 4), f.z(gx + 23, cz0 - 4),
                f.x(gx + 29, cz0 + 4), f.z(gx + 29, cz0 + 4)), y0 + pg));
        // The source is in the east curtain column (gx+22 = 44), two below courtyard level, and
        // goes through b.later instead of b.set.
        b.later(f, gx + 22, -2, cz0, Bati.st(Blocks.WATER)); // source dans le mur, posée après coup
        // Each level of the drop from -4 down to just above the pool gets, on each side of the
        // fall, a mossy stone with chance 1/2; nothing happens when pg+1 > -4.
        for (int ly = -4; ly >= pg + 1; ly--) // pierres moussues le long de la chute
            for (int dz : new int[]{-1, 1})
                if (r.nextBoolean()) b.set(f, gx + 22, ly, cz0 + dz, Bati.st(Blocks.MOSSY_COBBLESTONE));

        // ── l'AQUEDUC : part du mur Ouest, une pile tous les 5 blocs ──
        int az = 17, L = 20;
        // The channel runs 20 cells west of the curtain (lx -1..-20) along z 16..18; p = i mod 5
        // gives each slice its role in a repeating five-slice bay.
        for (int i = 1; i <= L; i++) {
            int lx = -i, p = i % 5;
            // Pillars at p 4 and 0 (i = 4,5, 9,10, 14,15, 19,20) are two slices thick; p 1 and 3
            // carry springers and p 2 is the open crown.
            boolean pillar = p == 4 || p == 0;
            for (int lz = az - 1; lz <= az + 1; lz++) {
                int x = f.x(lx, lz), z = f.z(lx, lz);
                // Ground height at this cell relative to y0, so pillar feet follow the terrain.
                int g = b.ground(x, z) - y0;
                // Channel deck at level 5; level 6 holds water on the centre line az between two
                // brick side walls, a quarter of them mossy.
                b.set(f, lx, 5, lz, Bati.st(Blocks.STONE_BRICKS));
                b.set(f, lx, 6, lz, lz == az ? Bati.st(Blocks.WATER)
                        : (r.nextInt(4) == 0 ? Bati.st(Blocks.MOSSY_STONE_BRICKS) : Bati.st(Blocks.STONE_BRICKS)));
                if (pillar) { // pile descendue jusqu'au sol
                    // From one below the ground to level 4: rough stone up to g, bricks above;
                    // nothing is laid if g-1 is above 4.
                    for (int ly = g - 1; ly <= 4; ly++)
                        b.set(f, lx, ly, lz, ly < g + 1 ? b.rough()
                                : (r.nextInt(5) == 0 ? Bati.st(Blocks.MOSSY_STONE_BRICKS) : Bati.st(Blocks.STONE_BRICKS)));
                } else {
                    // Springers turn toward the bay centre: EAST at p 1, WEST at p 3.
                    if (p == 1 || p == 3) // naissance des arcs
                        b.set(f, lx, 4, lz, Bati.stairs(Blocks.STONE_BRICK_STAIRS,
                                p == 1 ? Direction.EAST : Direction.WEST, true));
                    // Where the ground is more than four below y0, a lower arch row is added at -1
                    // and -2 with the same springer rule.
                    if (g < -4) { // second rang d'arcs quand le terrain plonge
                        b.set(f, lx, -1, lz, Bati.st(Blocks.STONE_BRICKS));
                        if (p == 1 || p == 3) b.set(f, lx, -2, lz, Bati.stairs(Blocks.STONE_BRICK_STAIRS,
                                p == 1 ? Direction.EAST : Direction.WEST, true));
                    }
                }
            }
            // Only the first slice of each pillar pair (p 4) gets banners on both faces and
            // lanterns on the side walls.
            if (p == 4) { // pile : bannières et lanternes
                b.banner(f, lx, 3, az - 2, Direction.NORTH);
                b.banner(f, lx, 3, az + 2, Direction.SOUTH);
                b.set(f, lx, 7, az - 1, Bati.st(Blocks.LANTERN));
                b.set(f, lx, 7, az + 1, Bati.st(Blocks.LANTERN));
            }
        }
        // château d'eau au bout de l'aqueduc
        for (int lx = -(L + 5); lx <= -(L + 1); lx++)
            for (int lz = az - 2; lz <= az + 2; lz++) {
                // Water tower footprint x -25..-21, z 15..19, right past the channel's end at -20.
                boolean edge = lx == -(L + 5) || lx == -(L + 1) || lz == az - 2 || lz == az + 2;
                int g = b.ground(f.x(lx, lz), f.z(lx, lz)) - y0;
                // Each column rises from one below the ground to 8: walls are rough up to g and
                // stone above, while inside, level 5 is floor, 6 is water and 7-8 are air.
                for (int ly = g - 1; ly <= 8; ly++)
                    b.set(f, lx, ly, lz, !edge && ly >= 5
                            ? (ly == 5 ? Bati.st(Blocks.STONE_BRICKS)
                            : ly == 6 ? Bati.st(Blocks.WATER) : Bati.st(Blocks.AIR))
                            : ly < g + 1 ? b.rough() : b.stone());
            }
        // Puts water in the tower's east wall cell, joining the channel end at lx -20 to the tank.
        b.set(f, -(L + 1), 6, az, Bati.st(Blocks.WATER)); // eau qui entre de l'aqueduc
        // Hip roof at level 8 over the whole tank.
        Pieces.hipRoof(b, f, -(L + 5), az - 2, -(L + 1), az + 2, 8,
                SPIRE, Blocks.DEEPSLATE_TILE_SLAB);

        // Finishing passes on b, in order; the path starts one row past the last step (lz
        // -steps-3) and runs 13 rows further out, width 3.
        b.clearTrees(6);
        b.blend(14, true);
        b.path(f.x(gx, -steps - 3), f.z(gx, -steps - 3), f.x(gx, -steps - 16), f.z(gx, -steps - 16), 3);
        // The summary includes the raise y0-base and the step count.
        return "château (planche B) 45×37 sur son éperon (+" + (y0 - base) + "), donjon, logis, "
                + steps + " marches, cascade, aqueduc";
    }

    /** Tour carrée 5×5 aux angles coupés : piliers intérieurs, fenêtres,
     *  lanterne au sol, corniche, flèche à paliers ; étendard si flag. */
    static void turret(Bati b, Bati.Frame f, int ax, int az, int h, boolean flag) {
        // Fills the 5×5 square at (ax,az) except its corners, giving a cut-corner plan: shell
        // cells are walls and the inner 3×3 is air, from 0 to h-1 over a rough floor at -1.
        for (int i = 0; i < 5; i++)
            for (int j = 0; j < 5; j++) {
                boolean cut = (i == 0 || i == 4) && (j == 0 || j == 4);
                int lx = ax + i, lz = az + j;
                if (cut) continue;
                boolean shell = i == 0 || j == 0 || i == 4 || j == 4;
                b.set(f, lx, -1, lz, b.rough());
                for (int ly = 0; ly < h; ly++)
                    b.set(f, lx, ly, lz, shell ? (ly == 0 ? b.rough() : b.stone()) : Bati.st(Blocks.AIR));
            }
        // The inner 3×3's corners are then filled full height, leaving a plus-shaped void.
        for (int[] c : new int[][]{{1, 1}, {3, 1}, {1, 3}, {3, 3}}) // piliers intérieurs
            for (int ly = 0; ly < h; ly++)
                b.set(f, ax + c[0], ly, az + c[1], ly == 0 ? b.rough() : b.stone());
        // Windows at levels 3, 8, 13… below h-2, on the middle of each side; h=15 and h=13 both
        // give 3 and 8.
        for (int ly = 3; ly < h - 2; ly += 5)
            for (int[] w : new int[][]{{2, 0}, {0, 2}, {4, 2}, {2, 4}})
                b.set(f, ax + w[0], ly, az + w[1], Bati.st(Blocks.GLASS_PANE));
        // The floor lantern takes the centre, the one inner cell no pillar touches.
        b.set(f, ax + 2, 0, az + 2, Bati.st(Blocks.LANTERN));
        // The cornice rings the 7×7 outline at h-1; corner cells are written twice, and the later
        // write in loop order wins.
        for (int i = -1; i <= 5; i++) { // corniche tout autour
            b.set(f, ax + i, h - 1, az - 1, Bati.stairs(Blocks.STONE_BRICK_STAIRS, Direction.SOUTH, true));
            b.set(f, ax + i, h - 1, az + 5, Bati.stairs(Blocks.STONE_BRICK_STAIRS, Direction.NORTH, true));
            b.set(f, ax - 1, h - 1, az + i, Bati.stairs(Blocks.STONE_BRICK_STAIRS, Direction.EAST, true));
            b.set(f, ax + 5, h - 1, az + i, Bati.stairs(Blocks.STONE_BRICK_STAIRS, Direction.WEST, true));
        }
        // chapeau en FLÈCHE à paliers (liseré de gradins → anneau plein → pointe + paratonnerre)
        int top = spire(b, f, ax - 1, az - 1, ax + 5, az + 5, h, SPIRE, SPIRE_FULL);
        if (flag) {
            // top is frame-local, so b.flag gets f.y0+top as its world height.
            b.set(f, ax + 2, top, az + 2, Bati.st(Blocks.AIR)); // le mât remplace le paratonnerre
            b.flag(f.x(ax + 2, az + 2), f.y0 + top, f.z(ax + 2, az + 2), f.dir(Direction.EAST));
        }
    }

    /** Donjon carré de côté s : planchers tous les 6 blocs, échelle, flèche,
     *  étendard. Porte Est sous un arc. */
    static void keep(Bati b, Bati.Frame f, int ax, int az, int s, int h) {
        // s×s shell from 0 to h-1 over a floor that is rough under the walls and spruce inside;
        // the interior is cleared full height.
        for (int lx = ax; lx < ax + s; lx++)
            for (int lz = az; lz < az + s; lz++) {
                boolean edge = lx == ax || lz == az || lx == ax + s - 1 || lz == az + s - 1;
                b.set(f, lx, -1, lz, edge ? b.rough() : Bati.st(Blocks.SPRUCE_PLANKS));
                for (int ly = 0; ly < h; ly++)
                    b.set(f, lx, ly, lz, edge ? (ly == 0 ? b.rough() : b.stone()) : Bati.st(Blocks.AIR));
            }
        // For s=9 the centre offset is 4, the exact middle, which windows, lamps, door and flag
        // all share.
        int mx = ax + s / 2, mz = az + s / 2;
        // For h=24, floors at 6, 12 and 18, each with a lamp just below it and windows at fl-3 and
        // fl-2 in the middle of every wall.
        for (int fl = 6; fl < h; fl += 6) { // planchers par étages
            for (int lx = ax + 1; lx < ax + s - 1; lx++)
                for (int lz = az + 1; lz < az + s - 1; lz++)
                    b.set(f, lx, fl, lz, Bati.st(Blocks.SPRUCE_PLANKS));
            b.set(f, mx, fl - 1, mz, Bati.hanging());
            for (int ly = fl - 3; ly <= fl - 2; ly++) // fenêtres hautes de 2
                for (int[] w : new int[][]{{mx, az}, {mx, az + s - 1}, {ax, mz}, {ax + s - 1, mz}})
                    b.set(f, w[0], ly, w[1], Bati.st(Blocks.GLASS_PANE));
        }
        // Must follow the floors: the ladder overwrites the plank at (ax+1, az+1) on each floor,
        // leaving the opening to climb through.
        for (int ly = 0; ly < h; ly++) // l'échelle traverse tous les planchers
            b.set(f, ax + 1, ly, az + 1, Bati.facing(Blocks.LADDER, Direction.EAST));
        // The door is cut after the shell exists; the brick at -1 replaces the rough floor cell
        // there.
        for (int ly = 0; ly <= 2; ly++) // porte Est sous un arc
            b.set(f, ax + s - 1, ly, mz, Bati.st(Blocks.AIR));
        b.set(f, ax + s - 1, -1, mz, Bati.st(Blocks.STONE_BRICKS));
        // The arch stairs and keystone sit one row outside the east wall at level 3, just above
        // the three-high opening.
        b.set(f, ax + s, 3, mz - 1, Bati.stairs(Blocks.STONE_BRICK_STAIRS, Direction.WEST, true));
        b.set(f, ax + s, 3, mz + 1, Bati.stairs(Blocks.STONE_BRICK_STAIRS, Direction.WEST, true));
        b.set(f, ax + s, 3, mz, Bati.st(Blocks.CHISELED_STONE_BRICKS)); // clé d'arc
        b.banner(f, ax + s, 6, mz - 2, Direction.EAST);
        b.banner(f, ax + s, 6, mz + 2, Direction.EAST);
        // Upper banners hang four levels below the cornice, on the north and east faces.
        b.banner(f, mx, h - 5, az - 1, Direction.NORTH);
        b.banner(f, ax + s, h - 5, mz, Direction.EAST);
        // Cornice on the (s+2)² outline at h-1: the north and south runs include the corners, the
        // east and west runs stop short of them.
        for (int i = ax - 1; i <= ax + s; i++) { // corniche
            b.set(f, i, h - 1, az - 1, Bati.stairs(Blocks.STONE_BRICK_STAIRS, Direction.SOUTH, true));
            b.set(f, i, h - 1, az + s, Bati.stairs(Blocks.STONE_BRICK_STAIRS, Direction.NORTH, true));
        }
        for (int i = az; i < az + s; i++) {
            b.set(f, ax - 1, h - 1, i, Bati.stairs(Blocks.STONE_BRICK_STAIRS, Direction.EAST, true));
            b.set(f, ax + s, h - 1, i, Bati.stairs(Blocks.STONE_BRICK_STAIRS, Direction.WEST, true));
        }
        // Lanterns on the outline's four corners, one level above the cornice.
        for (int[] c : new int[][]{{ax - 1, az - 1}, {ax + s, az - 1}, {ax - 1, az + s}, {ax + s, az + s}})
            b.set(f, c[0], h, c[1], Bati.st(Blocks.LANTERN));
        // With s=9 the outline is 11 wide, so the spire has five tiers and returns h+12 (36 for
        // h=24), directly over mx, mz.
        int top = spire(b, f, ax - 1, az - 1, ax + s, az + s, h, SPIRE, SPIRE_FULL);
        b.set(f, mx, top, mz, Bati.st(Blocks.AIR)); // le mât remplace le paratonnerre
        b.flag(f.x(mx, mz), f.y0 + top, f.z(mx, mz), f.dir(Direction.EAST));
    }

    /** Logis : cellier voûté dessous, hall à cheminée et table longue, deux
     *  étages à colombages en encorbellement, toit à pignons et cheminée. */
    static void logis(Bati b, Bati.Frame f) {
        // Everything here is local to the hall frame, f.w by f.d (15×9 from chateau); the style
        // taken from b sets timber, floor, roof and plaster.
        Pieces.Style s = b.style;
        int w = f.w, d = f.d;
        // cellier de pierre sous le hall
        for (int lx = 0; lx < w; lx++)
            for (int lz = 0; lz < d; lz++)
                for (int ly = -6; ly <= -2; ly++) {
                    // Cellar box from -6 to -2: walls, floor and vault are brick with random
                    // cracked or mossy cells, and the inside is cleared; two draws give cracked at
                    // 1/4 and mossy at 3/16.
                    boolean edge = lx == 0 || lz == 0 || lx == w - 1 || lz == d - 1 || ly == -6 || ly == -2;
                    b.set(f, lx, ly, lz, edge
                            ? (b.rng.nextInt(4) == 0 ? Bati.st(Blocks.CRACKED_STONE_BRICKS)
                            : b.rng.nextInt(4) == 0 ? Bati.st(Blocks.MOSSY_STONE_BRICKS) : Bati.st(Blocks.STONE_BRICKS))
                            : Bati.st(Blocks.AIR));
                }
        // Arches every 4 along x (4, 8, 12 for w=15): a two-high wall post on the centre line, a
        // brick above it at -3, and stairs on -3 turned toward the post from both sides.
        for (int lx = 4; lx < w - 1; lx += 4) { // piliers et arcs du cellier
            for (int ly = -5; ly <= -4; ly++) b.set(f, lx, ly, d / 2, Bati.st(Blocks.STONE_BRICK_WALL));
            b.set(f, lx, -3, d / 2, Bati.st(Blocks.STONE_BRICKS));
            for (int lz = 1; lz < d - 1; lz++)
                if (lz != d / 2) b.set(f, lx, -3, lz, Bati.stairs(Blocks.STONE_BRICK_STAIRS,
                        lz < d / 2 ? Direction.NORTH : Direction.SOUTH, true));
        }
        // Each back-row cell gets a barrel with chance 3/4, facing east or up, and half of those
        // get a second barrel on top.
        for (int lx = 2; lx < w - 2; lx++) // réserve au fond du cellier
            if (b.rng.nextInt(4) != 0) {
                b.set(f, lx, -5, d - 2, Bati.facing(Blocks.BARREL, b.rng.nextBoolean() ? Direction.EAST : Direction.UP));
                if (b.rng.nextBoolean()) b.set(f, lx, -4, d - 2, Bati.st(Blocks.BARREL));
            }
        b.set(f, w - 2, -5, 1, Bati.st(Blocks.CHEST));
        b.set(f, w - 3, -5, 1, Bati.facing(Blocks.BARREL, Direction.UP));
        // Two lamps at vault level -3 on the centre line, at x 3 and w-4, beside the first and
        // last arches.
        b.set(f, 3, -3, d / 2, Bati.hanging()); // éclairage du cellier
        b.set(f, w - 4, -3, d / 2, Bati.hanging());
        // hall : plancher, murs de pierre, poteaux d'angle
        for (int lx = 0; lx < w; lx++)
            for (int lz = 0; lz < d; lz++) {
                // The hall shell, levels 0 to 4, has timber posts on its four corners and stone
                // walls elsewhere.
                boolean edge = lx == 0 || lz == 0 || lx == w - 1 || lz == d - 1;
                boolean corner = (lx == 0 || lx == w - 1) && (lz == 0 || lz == d - 1);
                b.set(f, lx, -1, lz, edge ? b.rough() : Bati.st(Blocks.SPRUCE_PLANKS));
                for (int ly = 0; ly <= 4; ly++)
                    b.set(f, lx, ly, lz, !edge ? Bati.st(Blocks.AIR)
                            : corner ? Bati.log(s.timber, Direction.Axis.Y)
                            : (ly == 0 ? b.rough() : b.stone()));
            }
        // c is the front's centre column, 7 for w=15: a three-high door in row 0 under an arch at
        // level 3.
        int c = w / 2;
        for (int ly = 0; ly <= 2; ly++) b.set(f, c, ly, 0, Bati.st(Blocks.AIR));
        b.set(f, c - 1, 3, 0, Bati.stairs(Blocks.STONE_BRICK_STAIRS, Direction.EAST, true));
        b.set(f, c + 1, 3, 0, Bati.stairs(Blocks.STONE_BRICK_STAIRS, Direction.WEST, true));
        b.set(f, c, 3, 0, Bati.st(Blocks.CHISELED_STONE_BRICKS));
        // Front windows at x 2, 5, w-6 and w-3 (2, 5, 9, 12 for w=15), three high and symmetric
        // about c.
        for (int lx : new int[]{2, 5, w - 6, w - 3})
            for (int ly = 1; ly <= 3; ly++) b.set(f, lx, ly, 0, Bati.st(Blocks.GLASS_PANE));
        // Side windows every 3 along z from 2, on both end walls.
        for (int lz = 2; lz < d - 2; lz += 3)
            for (int ly = 1; ly <= 3; ly++) {
                b.set(f, 0, ly, lz, Bati.st(Blocks.GLASS_PANE));
                b.set(f, w - 1, ly, lz, Bati.st(Blocks.GLASS_PANE));
            }
        // escalier descendant au cellier
        for (int k = 1; k <= 4; k++) {
            // Tread k sits at -1-k on row 1+k along x=1, with three cells cleared above it; k=1
            // cuts the hall floor at -1, and the last tread, at -5, rests on the cellar floor at
            // -6.
            b.set(f, 1, -1 - k, 1 + k, Bati.stairs(Blocks.STONE_BRICK_STAIRS, Direction.NORTH, false));
            for (int ly = -k; ly <= -k + 2; ly++) b.set(f, 1, ly, 1 + k, Bati.st(Blocks.AIR));
        }
        // cheminée du hall : feu, jambages, manteau
        b.set(f, c, 0, d - 2, Bati.lit(Blocks.CAMPFIRE));
        b.set(f, c - 1, 0, d - 2, Bati.st(Blocks.STONE_BRICKS));
        b.set(f, c + 1, 0, d - 2, Bati.st(Blocks.STONE_BRICKS));
        b.set(f, c - 1, 1, d - 2, Bati.st(Blocks.STONE_BRICKS));
        b.set(f, c + 1, 1, d - 2, Bati.st(Blocks.STONE_BRICKS));
        for (int lx = c - 1; lx <= c + 1; lx++)
            b.set(f, lx, 2, d - 2, Bati.stairs(Blocks.STONE_BRICK_STAIRS, Direction.NORTH, true));
        // table longue et bancs
        for (int lx = c - 3; lx <= c + 3; lx++) {
            // Table of fence posts topped with pressure plates on the centre line from c-3 to c+3,
            // with stair benches on both sides.
            b.set(f, lx, 0, d / 2, Bati.st(Blocks.SPRUCE_FENCE));
            b.set(f, lx, 1, d / 2, Bati.st(Blocks.SPRUCE_PRESSURE_PLATE));
            b.set(f, lx, 0, d / 2 - 1, Bati.stairs(Blocks.SPRUCE_STAIRS, Direction.NORTH, false));
            b.set(f, lx, 0, d / 2 + 1, Bati.stairs(Blocks.SPRUCE_STAIRS, Direction.SOUTH, false));
        }
        for (int lx : new int[]{c - 3, c + 3}) {
            // Each lamp hangs at 3 from a chain at 4, just under the first storey floor at 5.
            b.set(f, lx, 4, d / 2, Bati.st(Blocks.CHAIN)); // suspente de la lanterne
            b.set(f, lx, 3, d / 2, Bati.hanging());
        }
        // 2 étages à colombages, chacun en encorbellement d'un bloc vers l'avant
        for (int fl = 0; fl < 2; fl++) {
            // Storey fl has its floor at yb = 5 or 9 and its front at fz = -1 or -2, so each
            // storey overhangs the one below by one more row.
            int yb = 5 + fl * 4, fz = -1 - fl; // façade avancée d'un bloc par étage
            for (int lx = 0; lx < w; lx++) { // consoles sous l'encorbellement, puis plancher
                // Brackets under the overhang on every third column (0, 3, 6, 9, 12) and on the
                // last one.
                if (lx % 3 == 0 || lx == w - 1)
                    b.set(f, lx, yb - 1, fz, Bati.stairs(s.timberStair, Direction.SOUTH, true));
                for (int lz = fz; lz < d; lz++) {
                    boolean edge = lx == 0 || lz == fz || lx == w - 1 || lz == d - 1;
                    // The floor's rim is timber laid along Z on the side walls and along X on the
                    // front and back rows, with s.floor inside.
                    b.set(f, lx, yb, lz, edge ? Bati.log(s.timber,
                            lz != fz && lz != d - 1 ? Direction.Axis.Z : Direction.Axis.X) : Bati.st(s.floor));
                }
            }
            for (int lx = 0; lx < w; lx++) // murs : poteaux un bloc sur deux, enduit et fenêtres entre
                for (int lz = fz; lz < d; lz++) {
                    boolean edge = lx == 0 || lz == fz || lx == w - 1 || lz == d - 1;
                    boolean corner = (lx == 0 || lx == w - 1) && (lz == fz || lz == d - 1);
                    // k counts position along each wall: lx on the front and back, distance from
                    // the front on the sides. Even k gives a post; odd k gives plaster, with a
                    // window at the middle level when k mod 4 is 1, as for k = 1, 5, 9, 13.
                    int k = lz == fz || lz == d - 1 ? lx : lz - fz;
                    for (int ly = yb + 1; ly <= yb + 3; ly++) {
                        BlockState bs = !edge ? Bati.st(Blocks.AIR)
                                : corner || k % 2 == 0
                                ? Bati.log(s.timber, Direction.Axis.Y)
                                : (ly == yb + 2 && k % 4 == 1 ? Bati.st(Blocks.GLASS_PANE) : s.plaster(b));
                        b.set(f, lx, ly, lz, bs);
                    }
                }
            // The ladder cell at (w-2, d-2) replaces the floor there, leaving the way up.
            b.set(f, w - 2, yb, d - 2, Bati.facing(Blocks.LADDER, Direction.WEST)); // trémie de l'échelle
            // A hanging lamp lights the first storey and a standing lantern the second.
            if (fl == 0) b.set(f, c, yb + 3, d / 2, Bati.hanging());
            else b.set(f, 1, yb + 2, d - 2, Bati.st(Blocks.LANTERN));
            b.set(f, 1, yb + 1, d - 2, Bati.st(Blocks.BOOKSHELF));
            b.set(f, 2, yb + 1, d - 2, Bati.st(Blocks.BOOKSHELF));
            // Chest at z = fz+2, one row inside the projecting front.
            b.set(f, w - 3, yb + 1, 1 + fz + 1, Bati.facing(Blocks.CHEST, Direction.WEST));
        }
        // Levels 0 to 12 pass both storey floors (5 and 9) into the roof space, in the same cells
        // as the storeys' ladder cells.
        for (int ly = 0; ly <= 12; ly++) // échelle du hall jusqu'aux combles
            b.set(f, w - 2, ly, d - 2, Bati.facing(Blocks.LADDER, Direction.WEST));
        // The gable roof spans x 0..w-1 and z -2..d-1, covering the furthest overhang, from level
        // 12; its returned ridge sets the chimney height.
        int ridge = Pieces.gableRoof(b, f, 0, -2, w - 1, d - 1, 12, true,
                s.roof, s.roofSlab, s.trim, () -> s.plaster(b));
        // Chimney at x = w, just outside the end wall, from -1 to one above the ridge: rough up to
        // 4 and brick above.
        for (int ly = -1; ly <= ridge + 1; ly++) // cheminée d'un bloc
            b.set(f, w, ly, d / 2, ly < 5 ? b.rough() : Bati.st(Blocks.STONE_BRICKS));
        b.set(f, w, ridge + 2, d / 2, Bati.lit(Blocks.CAMPFIRE));
        // Banners on the hall front's outer face, two columns to either side of the door.
        b.banner(f, c - 2, 3, -1, Direction.NORTH);
        b.banner(f, c + 2, 3, -1, Direction.NORTH);
    }

    // ════════════════════════════════════════════════════════════════
    // PALAIS — planche C (43×41)
    // ════════════════════════════════════════════════════════════════
    public static String palais(Bati b, int cx, int cz, Direction face) {
        // As in chateau, every random pick below comes from b.rng in order.
        RandomSource r = b.rng;
        b.style = Pieces.Style.ARDOISE;
        // gx = 21 is the centre column of 0..42; the curtain is 7 high and the walkway one below.
        final int W = 43, D = 41, gx = 21, wt = 7, walk = wt - 1;
        Bati.Frame f0 = Bati.Frame.centered(cx, cz, 0, W, D, face);
        // The courtyard sits one above the median height from b.percentile, with no raise over the
        // high ground as in chateau.
        int y0 = b.percentile(f0.rect(), 0.5) + 1; // juste au-dessus du terrain médian
        Bati.Frame f = f0.atY(y0);
        b.seat(f, 40);

        // ── sol : jardins sur les bords, cour dallée en damier au centre ──
        for (int lx = 1; lx < W - 1; lx++)
            for (int lz = 1; lz < D - 1; lz++) {
                // The garden band is the nine outer columns on each side (lx <= 8 or >= 34) and
                // the last six rows (lz >= 35). The checker uses 2×2 cells: for (10,12), 5 + 6 =
                // 11 is odd, so andesite.
                boolean garden = lx <= 8 || lx >= W - 9 || lz >= D - 6;
                BlockState s = garden
                        ? (r.nextInt(12) == 0 ? Bati.st(Blocks.MOSS_BLOCK) : Bati.st(Blocks.GRASS_BLOCK))
                        : ((lx / 2 + lz / 2) % 2 == 0
                        ? (r.nextInt(8) == 0 ? Bati.st(Blocks.MOSSY_STONE_BRICKS) : Bati.st(Blocks.STONE_BRICKS))
                        : Bati.st(Blocks.POLISHED_ANDESITE)); // dallage en damier
                b.set(f, lx, -1, lz, s);
                // A fifth of garden cells get a plant: a flower with chance 1/3, otherwise short
                // grass.
                if (garden && r.nextInt(5) == 0)
                    b.set(f, lx, 0, lz, r.nextInt(3) == 0 ? b.flower() : Bati.st(Blocks.SHORT_GRASS));
            }

        // ── murailles crénelées, chemin de ronde derrière ──
        for (int lx = 0; lx < W; lx++)
            for (int lz = 0; lz < D; lz++) {
                // Same edge-distance rings as chateau: ring 0 is the curtain, capped with andesite
                // at wt with crenels on even lx+lz; ring 1 is the slab-topped walkway.
                int ring = Math.min(Math.min(lx, W - 1 - lx), Math.min(lz, D - 1 - lz));
                if (ring == 0) {
                    for (int ly = 0; ly <= wt; ly++)
                        b.set(f, lx, ly, lz, ly == 0 ? b.rough()
                                : ly == wt ? Bati.st(Blocks.POLISHED_ANDESITE) : b.stone());
                    if ((lx + lz) % 2 == 0) b.set(f, lx, wt + 1, lz, Bati.st(Blocks.STONE_BRICKS)); // créneaux
                } else if (ring == 1) {
                    for (int ly = 0; ly <= walk; ly++)
                        b.set(f, lx, ly, lz, ly == walk ? Bati.slab(Blocks.STONE_BRICK_SLAB, true) : b.stone());
                }
            }

        // ── la porte ──
        for (int lx = gx - 2; lx <= gx + 2; lx++) {
            // Five-wide gate at x 19..23, five high, through both wall rows, floored with
            // andesite.
            for (int lz = 0; lz <= 1; lz++) {
                for (int ly = 0; ly <= 4; ly++) b.set(f, lx, ly, lz, Bati.st(Blocks.AIR));
                b.set(f, lx, -1, lz, Bati.st(Blocks.POLISHED_ANDESITE));
            }
        }
        // Arch stairs at the end columns on level 4 of both rows, overwriting air the loop just
        // cleared.
        b.set(f, gx - 2, 4, 0, Bati.stairs(Blocks.STONE_BRICK_STAIRS, Direction.EAST, true));
        b.set(f, gx + 2, 4, 0, Bati.stairs(Blocks.STONE_BRICK_STAIRS, Direction.WEST, true));
        b.set(f, gx - 2, 4, 1, Bati.stairs(Blocks.STONE_BRICK_STAIRS, Direction.EAST, true));
        b.set(f, gx + 2, 4, 1, Bati.stairs(Blocks.STONE_BRICK_STAIRS, Direction.WEST, true));
        // Keystone, banners and lantern posts stand one or two rows outside the wall, at lz -1 and
        // -2.
        b.set(f, gx, 5, -1, Bati.st(Blocks.CHISELED_STONE_BRICKS)); // clé au-dessus de la porte
        b.banner(f, gx - 3, 5, -1, Direction.NORTH);
        b.banner(f, gx + 3, 5, -1, Direction.NORTH);
        for (int sxw : new int[]{gx - 4, gx + 4}) { // pilettes devant la porte
            b.set(f, sxw, 0, -2, Bati.st(Blocks.STONE_BRICKS));
            b.set(f, sxw, 1, -2, Bati.st(Blocks.CHISELED_STONE_BRICKS));
            b.set(f, sxw, 2, -2, Bati.st(Blocks.LANTERN));
        }
        // allée dallée vers la cour
        for (int lz = 1; lz <= 8; lz++)
            for (int lx = gx - 2; lx <= gx + 2; lx++)
                b.set(f, lx, -1, lz, Math.abs(lx - gx) == 2
                        ? Bati.st(Blocks.STONE_BRICKS) : Bati.st(Blocks.POLISHED_ANDESITE));

        // ── parterres de part et d'autre de l'allée, bordés de haies ──
        for (int lx = 10; lx <= W - 11; lx++)
            for (int lz = 3; lz <= 6; lz++) {
                // Skips |lx-gx| <= 3, the alley plus one cell on each side. The beds run over x
                // 10..32 and z 3..6, with hedges on rows 3 and 6, at x 10 and 32, and beside the
                // alley at |lx-gx| = 4.
                if (Math.abs(lx - gx) > 3) {
                    boolean border = lz == 3 || lz == 6 || lx == 10 || lx == W - 11
                            || Math.abs(lx - gx) == 4;
                    b.set(f, lx, -1, lz, Bati.st(Blocks.GRASS_BLOCK));
                    b.set(f, lx, 0, lz, border ? Bati.leaves(Blocks.OAK_LEAVES)
                            : (r.nextInt(3) == 0 ? Bati.st(Blocks.SHORT_GRASS) : b.flower()));
                }
            }

        // ── 4 tours rondes aux angles, à toits bleus, portes tournées vers le centre ──
        int[][] corners = {{4, 4}, {38, 4}, {4, 36}, {38, 36}};
        // Towers centred at (4,4), (38,4), (4,36) and (38,36), radius 4.5 and height wt+9 = 16,
        // each with its door turned toward (gx, 20).
        for (int[] c : corners) roundTower(b, f, c[0], c[1], 4.5, wt + 9, gx, 20);

        // ── la terrasse de la salle ──
        int tx0 = gx - 12, tx1 = gx + 12, tz0 = 12, tz1 = tz0 + 22;
        // terrasse pleine de 3 blocs, dallée, créneaux sur le rebord sauf face à l'escalier
        for (int lx = tx0; lx <= tx1; lx++)
            for (int lz = tz0; lz <= tz1; lz++) {
                // Terrace x 9..33, z 12..34, solid from 0 to 2 with a randomly mossy rim; both
                // branches of the inner choice give stone bricks.
                boolean edge = lx == tx0 || lx == tx1 || lz == tz0 || lz == tz1;
                for (int ly = 0; ly <= 2; ly++)
                    b.set(f, lx, ly, lz, edge ? r.nextInt(5) == 0 ? Bati.st(Blocks.MOSSY_STONE_BRICKS)
                            : Bati.st(Blocks.STONE_BRICKS)
                            : Bati.st(Blocks.STONE_BRICKS));
                // Level 3 is the terrace surface: an andesite rim with a single-cell andesite and
                // smooth stone checker inside.
                b.set(f, lx, 3, lz, edge ? Bati.st(Blocks.POLISHED_ANDESITE)
                        : ((lx + lz) % 2 == 0 ? Bati.st(Blocks.POLISHED_ANDESITE) : Bati.st(Blocks.SMOOTH_STONE)));
                // The gap spans |lx-gx| <= 4 on the front edge, exactly the stair's width.
                if (edge && !(lz == tz0 && Math.abs(lx - gx) <= 4)) { // créneaux, brèche face à l'escalier
                    b.set(f, lx, 4, lz, (lx + lz) % 4 == 0 ? Bati.st(Blocks.CHISELED_STONE_BRICKS)
                            : Bati.st(Blocks.STONE_BRICK_WALL));
                }
            }
        // grand escalier montant à la terrasse
        for (int k = 0; k <= 3; k++) {
            // Four steps on z 8..11 rise one level each over solid brick; the top step, at level
            // 3, meets the terrace surface on row 12.
            int lz = tz0 - 4 + k;
            for (int lx = gx - 4; lx <= gx + 4; lx++) {
                for (int ly = 0; ly < k; ly++) b.set(f, lx, ly, lz, Bati.st(Blocks.STONE_BRICKS));
                b.set(f, lx, k, lz, Bati.stairs(Blocks.STONE_BRICK_STAIRS, Direction.SOUTH, false));
            }
            // Cheeks at gx±5 are filled up to the step height, with a wall post one above as a
            // rail.
            for (int lx : new int[]{gx - 5, gx + 5}) { // joues et garde-corps
                for (int ly = 0; ly <= k; ly++) b.set(f, lx, ly, lz, Bati.st(Blocks.STONE_BRICKS));
                b.set(f, lx, k + 1, lz, Bati.st(Blocks.STONE_BRICK_WALL));
            }
        }
        // braseros au pied de l'escalier et sur la terrasse
        for (int sxw : new int[]{gx - 6, gx + 6}) {
            // Braziers on the ground at row tz0-5 = 7, one row before the first step, and on the
            // terrace at row 13, levels 4 and 5.
            b.set(f, sxw, 0, tz0 - 5, Bati.st(Blocks.STONE_BRICKS));
            b.set(f, sxw, 1, tz0 - 5, Bati.st(Blocks.CHISELED_STONE_BRICKS));
            b.set(f, sxw, 2, tz0 - 5, Bati.lit(Blocks.CAMPFIRE));
            b.set(f, sxw, 4, tz0 + 1, Bati.st(Blocks.CHISELED_STONE_BRICKS));
            b.set(f, sxw, 5, tz0 + 1, Bati.lit(Blocks.CAMPFIRE));
        }

        // ── la salle ──
        int hx0 = gx - 9, hx1 = gx + 9, hz0 = tz0 + 3, hz1 = tz1 - 3, HT = 15;
        // The hall is x 12..30, z 15..31 on the terrace, with walls from 4 to 15; dcz = 23 is its
        // z centre, under the dome.
        int dcz = (hz0 + hz1) / 2;
        for (int lx = hx0; lx <= hx1; lx++)
            for (int lz = hz0; lz <= hz1; lz++) {
                boolean edge = lx == hx0 || lx == hx1 || lz == hz0 || lz == hz1;
                boolean corner = (lx == hx0 || lx == hx1) && (lz == hz0 || lz == hz1);
                // Hall floor at level 3: andesite rim, a three-wide red carpet on x 20..22, and an
                // andesite and diorite checker elsewhere.
                b.set(f, lx, 3, lz, edge ? Bati.st(Blocks.POLISHED_ANDESITE)
                        : (Math.abs(lx - gx) <= 1 ? Bati.st(Blocks.RED_WOOL)
                        : ((lx + lz) % 2 == 0 ? Bati.st(Blocks.POLISHED_ANDESITE) : Bati.st(Blocks.POLISHED_DIORITE))));
                for (int ly = 4; ly <= HT; ly++) {
                    // Wall cells: andesite corner posts, andesite courses at 4 and HT, and brick
                    // between with a 1/9 mossy chance.
                    BlockState s = !edge ? Bati.st(Blocks.AIR)
                            : corner ? Bati.st(Blocks.POLISHED_ANDESITE) // poteaux aux coins
                            : (ly == 4 || ly == HT ? Bati.st(Blocks.POLISHED_ANDESITE)
                            : (r.nextInt(9) == 0 ? Bati.st(Blocks.MOSSY_STONE_BRICKS) : Bati.st(Blocks.STONE_BRICKS)));
                    b.set(f, lx, ly, lz, s);
                }
                // plafond percé d'une ouverture ronde sous la coupole, toit en dalles autour
                double dd = Math.hypot(lx - gx, lz - dcz);
                // Level HT becomes a ceiling with a round hole where dd < 5.5, and slabs at HT+1
                // cover only dd >= 6.6, so the ring 5.5 < d <= 6.5 is left for the drum.
                if (!edge) b.set(f, lx, HT, lz, dd < 5.5 ? Bati.st(Blocks.AIR) : Bati.st(Blocks.STONE_BRICKS));
                if (edge && (lx + lz) % 2 == 0) b.set(f, lx, HT + 1, lz, Bati.st(Blocks.STONE_BRICK_WALL)); // créneaux
                else if (!edge && dd >= 6.6) b.set(f, lx, HT + 1, lz, Bati.slab(Blocks.STONE_BRICK_SLAB, false));
            }
        // porte de la salle sous un arc
        for (int lx = gx - 1; lx <= gx + 1; lx++)
            for (int ly = 4; ly <= 6; ly++) b.set(f, lx, ly, hz0, Bati.st(Blocks.AIR));
        // Arch stairs at level 7 over the three-wide, three-high door cut in the front wall.
        b.set(f, gx - 1, 7, hz0, Bati.stairs(Blocks.STONE_BRICK_STAIRS, Direction.EAST, true));
        b.set(f, gx + 1, 7, hz0, Bati.stairs(Blocks.STONE_BRICK_STAIRS, Direction.WEST, true));
        // rosace au-dessus de la porte
        rose(b, f, gx, 11, hz0, 3.3);
        // The rose, radius 3.3, spans levels 8 to 14 in the front wall, between the arch at 7 and
        // HT; the banners flank it on the outside.
        b.banner(f, gx - 3, 8, hz0 - 1, Direction.NORTH);
        b.banner(f, gx + 3, 8, hz0 - 1, Direction.NORTH);

        // vitraux orange dans les murs latéraux
        for (int lz = hz0 + 3; lz < hz1; lz += 4) {
            // Windows on rows 18, 22, 26 and 30 of both side walls, levels 6 to 11.
            for (int ly = 6; ly <= 11; ly++) {
                b.set(f, hx0, ly, lz, Bati.st(Blocks.ORANGE_STAINED_GLASS_PANE));
                b.set(f, hx1, ly, lz, Bati.st(Blocks.ORANGE_STAINED_GLASS_PANE));
            }
        }
        // contreforts contre les murs latéraux
        for (int lz = hz0 + 1; lz <= hz1; lz += 4)
            for (int lx : new int[]{hx0 - 1, hx1 + 1}) {
                // Buttresses on rows 16, 20, 24 and 28, one cell outside each side wall from 4 to
                // 12, each capped by a stair turned toward the hall.
                for (int ly = 4; ly <= 12; ly++) b.set(f, lx, ly, lz, Bati.st(Blocks.STONE_BRICKS));
                b.set(f, lx, 13, lz, Bati.stairs(Blocks.STONE_BRICK_STAIRS,
                        lx < gx ? Direction.EAST : Direction.WEST, false));
            }
        // colonnes à chapiteaux dans la salle
        for (int lz = hz0 + 3; lz <= hz1 - 3; lz += 4)
            for (int lx : new int[]{gx - 5, gx + 5}) {
                // Columns on rows 18, 22 and 26 (the hz1-3 = 28 bound stops before 30) at x gx±5,
                // chiselled at the base and top.
                for (int ly = 4; ly < HT; ly++)
                    b.set(f, lx, ly, lz, (ly == 4 || ly == HT - 1)
                            ? Bati.st(Blocks.CHISELED_STONE_BRICKS) : Bati.st(Blocks.POLISHED_ANDESITE));
            }
        // trône au fond : siège noir entre deux blocs d'or, dossier, bannières, bougies
        b.set(f, gx, 4, hz1 - 2, Bati.stairs(Blocks.POLISHED_BLACKSTONE_STAIRS, Direction.NORTH, false));
        // Throne on row 29: a stair seat between gold blocks, with a blackstone back on row 30
        // against the rear wall at 31.
        b.set(f, gx - 1, 4, hz1 - 2, Bati.st(Blocks.GOLD_BLOCK));
        b.set(f, gx + 1, 4, hz1 - 2, Bati.st(Blocks.GOLD_BLOCK));
        b.set(f, gx, 5, hz1 - 1, Bati.st(Blocks.POLISHED_BLACKSTONE));
        b.set(f, gx, 6, hz1 - 1, Bati.st(Blocks.POLISHED_BLACKSTONE_WALL));
        b.banner(f, gx - 2, 8, hz1 - 1, Direction.NORTH);
        b.banner(f, gx + 2, 8, hz1 - 1, Direction.NORTH);
        // Four lit candles on each gold block, set through CandleBlock's CANDLES and LIT
        // properties.
        for (int lx : new int[]{gx - 1, gx + 1}) // bougies sur les blocs d'or
            b.set(f, lx, 5, hz1 - 2, Bati.st(Blocks.CANDLE).setValue(CandleBlock.CANDLES, 4)
                    .setValue(CandleBlock.LIT, true));

        // ── tambour à vitraux + coupole bleue au-dessus de la salle ──
        int wcx = f.x(gx, dcz), wcz = f.z(gx, dcz);
        // The drum is the ring 5.5 < d <= 6.5 around the hall centre in world coordinates, levels
        // HT+1 to HT+3, exactly the gap between ceiling hole and roof slabs; its middle course has
        // windows on the axes and diagonals.
        for (int dx = -7; dx <= 7; dx++)
            for (int dz = -7; dz <= 7; dz++) {
                double d = Math.hypot(dx, dz);
                if (d > 6.5 || d <= 5.5) continue;
                for (int ly = HT + 1; ly <= HT + 3; ly++) {
                    boolean win = ly == HT + 2 && (dx == 0 || dz == 0 || Math.abs(dx) == Math.abs(dz));
                    b.set(wcx + dx, y0 + ly, wcz + dz,
                            win ? Bati.st(Blocks.ORANGE_STAINED_GLASS_PANE) : Bati.st(Blocks.STONE_BRICKS));
                }
            }
        // The dome starts at HT+4 on top of the drum, radius 6.5 to match the drum's outer edge,
        // with six layers; it returns y0+26, where the gold block and rod go.
        int dtop = dome(b, wcx, wcz, y0 + HT + 4, 6.5, 6, BLUE_FULL);
        b.set(wcx, dtop, wcz, Bati.st(Blocks.GOLD_BLOCK));
        b.set(wcx, dtop + 1, wcz, Bati.st(Blocks.LIGHTNING_ROD));
        // lanterne suspendue à une chaîne descendant de la coupole
        for (int y = y0 + 10; y < dtop - 1; y++)
            b.set(wcx, y, wcz, Bati.st(Blocks.CHAIN));
        // The chain fills y0+10 to dtop-2, just under the dome's solid top layer at y0+25, and the
        // lamp hangs at y0+9 inside the hall.
        b.set(wcx, y0 + 9, wcz, Bati.hanging());

        // ── colline rocheuse contre le mur Ouest + cascade ──
        int rz0 = 17, rz1 = 23, pz0 = 15, pz1 = 25;
        // Hill against the west curtain, x 1..4 and z 17..23: the top is 10 on x 1-2 and 9 on x
        // 3-4, two lower on the end rows, plus rounded noise.
        for (int lx = 1; lx <= 4; lx++)
            for (int lz = rz0; lz <= rz1; lz++) {
                int top = (lx <= 2 ? 10 : 9) - (lz == rz0 || lz == rz1 ? 2 : 0)
                        + (int) Math.round(b.noise(f.x(lx, lz) * 3, f.z(lx, lz) * 3));
                // Below the top, a six-way draw: andesite, mossy cobble, cobble and tuff at 1/6
                // each, and stone at 2/6 through the default case.
                for (int ly = 0; ly <= top; ly++)
                    b.set(f, lx, ly, lz, ly == top
                            ? (r.nextBoolean() ? Bati.st(Blocks.MOSS_BLOCK) : Bati.st(Blocks.GRASS_BLOCK))
                            : switch (r.nextInt(6)) {
                        case 0 -> Bati.st(Blocks.ANDESITE);
                        case 1 -> Bati.st(Blocks.MOSSY_COBBLESTONE);
                        case 2 -> Bati.st(Blocks.COBBLESTONE);
                        case 3 -> Bati.st(Blocks.TUFF);
                        default -> Bati.st(Blocks.STONE);
                    });
                // A third of the columns get a fern or azalea leaves one above the top.
                if (r.nextInt(3) == 0) b.set(f, lx, top + 1, lz,
                        r.nextBoolean() ? Bati.st(Blocks.FERN) : Bati.leaves(Blocks.AZALEA_LEAVES));
            }
        // bassin au pied de la cascade, margelle de pierre
        for (int lx = 5; lx <= 8; lx++)
            for (int lz = pz0; lz <= pz1; lz++) {
                // Pool x 5..8, z 15..25, with the rim on x 8 and the two end rows; the west side
                // at x 5 stays open against the hill.
                boolean rim = lx == 8 || lz == pz0 || lz == pz1;
                if (rim) {
                    b.set(f, lx, -1, lz, Bati.st(Blocks.STONE_BRICKS));
                    b.set(f, lx, 0, lz, r.nextInt(3) == 0 ? Bati.st(Blocks.MOSSY_STONE_BRICKS) : Bati.st(Blocks.STONE_BRICKS));
                } else {
                    b.set(f, lx, -3, lz, Bati.st(Blocks.GRAVEL)); // fond de gravier
                    b.set(f, lx, -2, lz, Bati.st(Blocks.WATER));
                    b.set(f, lx, -1, lz, Bati.st(Blocks.WATER));
                    // Clears eleven levels above the water so the fall from the hill has room.
                    for (int ly = 0; ly <= 10; ly++) // dégagement au-dessus du bassin
                        b.set(f, lx, ly, lz, (ly == 0 && r.nextInt(8) == 0)
                                ? Bati.st(Blocks.LILY_PAD) : Bati.st(Blocks.AIR));
                }
            }
        // source de la cascade dans le flanc de la colline, encadrée de pierre
        int notch = 7, nz = (rz0 + rz1) / 2;
        // The source is at x 4, level 7, row 20 inside the hill's east face and goes through
        // b.later; the five stones around it close every side except east, toward the pool at x 5.
        b.later(f, 4, notch, nz, Bati.st(Blocks.WATER));
        b.set(f, 4, notch + 1, nz, Bati.st(Blocks.MOSSY_COBBLESTONE));
        b.set(f, 3, notch, nz, Bati.st(Blocks.MOSSY_COBBLESTONE));
        b.set(f, 4, notch, nz - 1, Bati.st(Blocks.MOSSY_COBBLESTONE));
        b.set(f, 4, notch, nz + 1, Bati.st(Blocks.MOSSY_COBBLESTONE));
        b.set(f, 4, notch - 1, nz, Bati.st(Blocks.MOSSY_COBBLESTONE));
        // Large maple in the garden corner at (5,29), beside the pool's end.
        b.bigTree(f.x(5, 29), f.z(5, 29), FoxBlocks.MAPLE_LOG.get(), FoxBlocks.MAPLE_LEAVES.get(), false);

        // ── fontaine du jardin Est, haies, bancs, rangée de sapins au fond ──
        Pieces.fountain(b, f.x(gx + 16, dcz), f.z(gx + 16, dcz), y0);
        // Hedges along x 34 and 40 on rows 10..33, broken where |lz-dcz| <= 4 (rows 19..27) around
        // the fountain at (37,23).
        for (int lz = 10; lz <= 33; lz++)
            if (Math.abs(lz - dcz) > 4) {
                b.set(f, gx + 13, 0, lz, Bati.leaves(Blocks.OAK_LEAVES));
                b.set(f, gx + 19, 0, lz, Bati.leaves(Blocks.AZALEA_LEAVES));
            }
        // Benches six rows either side of the fountain, on rows 17 and 29.
        for (int lz : new int[]{dcz - 6, dcz + 6}) // bancs
            b.set(f, gx + 16, 0, lz, Bati.stairs(Blocks.SPRUCE_STAIRS,
                    lz < dcz ? Direction.NORTH : Direction.SOUTH, false));
        // Spruce trees at x 12, 18, 24 and 30 on row D-4 = 37, in the back garden.
        for (int lx = 12; lx <= 30; lx += 6)
            b.oak(f.x(lx, D - 4), f.z(lx, D - 4), Blocks.SPRUCE_LOG, Blocks.SPRUCE_LEAVES);

        // The same finishing passes as chateau, with different arguments; the path runs from three
        // to sixteen rows outside the gate.
        b.clearTrees(6);
        b.blend(10);
        b.path(f.x(gx, -3), f.z(gx, -3), f.x(gx, -16), f.z(gx, -16), 3);
        return "palais (planche C) 43×41 : 4 tours rondes à toits bleus, salle à rosace sous un dôme, grand escalier, cascade";
    }

    /** Tour ronde de rayon R et de hauteur h : planchers tous les 5 blocs,
     *  porte tournée vers (ccx, ccz), échelle contre le mur opposé, fenêtres,
     *  corniche, toit conique bleu et étendard. */
    static void roundTower(Bati b, Bati.Frame f, int lcx, int lcz, double R, int h, int ccx, int ccz) {
        // Works in world coordinates from the frame cell's position and f.y0; k = ceil(R) bounds
        // the scan, 5 for R = 4.5.
        int wx = f.x(lcx, lcz), wz = f.z(lcx, lcz), y0 = f.y0;
        int k = (int) Math.ceil(R);
        for (int dx = -k; dx <= k; dx++)
            for (int dz = -k; dz <= k; dz++) {
                double d = Math.hypot(dx, dz);
                if (d > R) continue;
                // The shell is R-1 < d <= R, that is 3.5 < d <= 4.5 here, with a rough base,
                // andesite courses at levels 5 and 11 and stone elsewhere; inside are plank floors
                // at 5, 10 and 15 with air between.
                boolean shell = d > R - 1;
                b.set(wx + dx, y0 - 1, wz + dz, shell ? b.rough() : Bati.st(Blocks.SPRUCE_PLANKS));
                for (int ly = 0; ly < h; ly++) {
                    BlockState s = shell ? (ly == 0 ? b.rough()
                            : ly % 6 == 5 ? Bati.st(Blocks.POLISHED_ANDESITE) : b.stone())
                            : (ly % 5 == 0 && ly > 0 ? Bati.st(Blocks.SPRUCE_PLANKS) : Bati.st(Blocks.AIR));
                    b.set(wx + dx, y0 + ly, wz + dz, s);
                }
            }
        // porte vers (ccx, ccz), échelle contre le mur opposé
        Direction in = Lieux.toward(wx, wz, f.x(ccx, ccz), f.z(ccx, ccz));
        // rk = floor(R) = 4 puts the door and windows on the axis cell four out, inside the shell
        // band; in is the horizontal direction that Lieux.toward returns for the target cell.
        int rk = (int) Math.floor(R);
        // Two-high doorway, then a brick sill at -1 in place of the rough floor.
        for (int ly = 0; ly <= 1; ly++) b.set(wx + in.getStepX() * rk, y0 + ly, wz + in.getStepZ() * rk, Bati.st(Blocks.AIR));
        b.set(wx + in.getStepX() * rk, y0 - 1, wz + in.getStepZ() * rk, Bati.st(Blocks.STONE_BRICKS));
        Direction back = in.getOpposite();
        // The ladder is on the opposite side at rk-1 = 3, an interior cell; it runs full height
        // and, placed after the floors, cuts through them.
        int lx = wx + back.getStepX() * (rk - 1), lz = wz + back.getStepZ() * (rk - 1);
        for (int ly = 0; ly < h; ly++) b.set(lx, y0 + ly, lz, Bati.facing(Blocks.LADDER, in));
        // Windows at 3, 8 and 13 on the three axes other than the door, only below h-1; for h = 16
        // all three are used.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (d == in) continue;
            for (int ly : new int[]{3, 8, 13})
                if (ly < h - 1) b.set(wx + d.getStepX() * rk, y0 + ly, wz + d.getStepZ() * rk, Bati.st(Blocks.GLASS_PANE));
        }
        b.set(wx, y0 + 4, wz, Bati.hanging());
        // corniche à gradins
        int kk = k + 1;
        // Cornice ring 4.5 < d <= 5.5 at h-1, each stair turned inward by inward().
        for (int dx = -kk; dx <= kk; dx++)
            for (int dz = -kk; dz <= kk; dz++) {
                double d = Math.hypot(dx, dz);
                if (d <= R || d > R + 1) continue;
                b.set(wx + dx, y0 + h - 1, wz + dz,
                        Bati.stairs(Blocks.STONE_BRICK_STAIRS, inward(dx, dz), true));
            }
        // Cone of radius R+1 = 5.5 from y0+h: six tiers, all full blue blocks because BLUE is
        // null. The flag goes at the returned level, y0+h+14.
        int top = cone(b, wx, wz, R + 1.0, y0 + h, BLUE, BLUE_FULL);
        b.flag(wx, top, wz, f.dir(Direction.EAST));
    }
}
