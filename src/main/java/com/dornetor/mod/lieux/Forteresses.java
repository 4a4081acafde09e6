/*
 * Generates a walled fortress into a Bati builder. A shape routine places the enclosure vertices,
 * and a signed-distance grid over that polygon classes every column as outer parapet, walkway,
 * courtyard or outside. forteresse then works in a fixed order. It levels the platform and raises
 * the curtain walls, then puts towers on the vertices and cuts the gatehouse through wall and
 * towers. After that come the keep (with an inner ring for "double"), the courtyard buildings, and
 * finally props, ladders and lanterns. Buildings and props are placed by rejection sampling
 * against one shared list of occupied rectangles. All random draws come from the builder's
 * RandomSource, passed down to every helper.
 */
package com.dornetor.mod.lieux;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * <h2>FORTERESSES</h2>
 * Enceinte polygonale avec des TOURS aux sommets, DONJON rond ou carré, porte flanquée de deux
 * tours rondes, bâtiments adossés aux courtines et mobilier de cour.
 * <p>
 * Formes : polygone irrégulier, ovale, éperon, en L, double enceinte, motte (plateforme surélevée) ;
 * tailles petite/moyenne/grande ; variante ruine ; un style de tour par forteresse (ronde à cône,
 * ronde crénelée, carrée).
 */
public final class Forteresses {

    /**
     * Holds only static members and is never instantiated.
     */
    private Forteresses() {}

    /**
     * Variant tokens are matched against these names, and a random pick is uniform over all seven,
     * so "ruine" comes out about one time in seven.
     */
    public static final String[] FORMES = {"polygone", "ovale", "eperon", "L", "double", "motte", "ruine"};
    /**
     * The random pick in forteresse uses nextInt(3), which is tied to this array having three
     * entries.
     */
    static final String[] TAILLES = {"petite", "moyenne", "grande"};

    /** Pierres de bâti d'une forteresse : parements pondérés, socle, dalle, escaliers, toiture et plancher. */
    record Pal(String name, Block[] wall, int[] ww, Block base, Block slab, Block stair,
               Block roofStair, Block roofFull, Block floor) {
        /**
         * Weighted draw: sum the weights, draw k in [0, total), then subtract weights in order
         * until k goes negative. With "pierre" (total 100) and k = 50: 50 − 44 = 6, 6 − 9 = −3, so
         * CRACKED_STONE_BRICKS. The weights must sum to more than zero, or nextInt throws. The
         * final return is reached only if ww is shorter than wall.
         */
        BlockState w(RandomSource r) {
            int t = 0;
            for (int x : ww) t += x;
            int k = r.nextInt(t);
            for (int i = 0; i < wall.length; i++) {
                k -= ww[i];
                if (k < 0) return Bati.st(wall[i]);
            }
            return Bati.st(wall[0]);
        }
    }

    /**
     * forteresse picks palettes by position: index 1 (sandstone) only for a "chaud" variant, the
     * others by a weighted roll.
     */
    static final Pal[] PALS = {
            new Pal("pierre", new Block[]{Blocks.STONE_BRICKS, Blocks.CRACKED_STONE_BRICKS,
                    Blocks.MOSSY_STONE_BRICKS, Blocks.COBBLESTONE, Blocks.ANDESITE, Blocks.STONE},
                    new int[]{44, 9, 15, 14, 8, 10}, Blocks.COBBLESTONE, Blocks.STONE_BRICK_SLAB,
                    Blocks.STONE_BRICK_STAIRS, Blocks.DEEPSLATE_TILE_STAIRS, Blocks.DEEPSLATE_TILES,
                    Blocks.SPRUCE_PLANKS),
            new Pal("grès", new Block[]{Blocks.SANDSTONE, Blocks.CUT_SANDSTONE,
                    Blocks.SMOOTH_SANDSTONE, Blocks.CHISELED_SANDSTONE, Blocks.TERRACOTTA},
                    new int[]{38, 28, 24, 3, 7}, Blocks.SANDSTONE, Blocks.SANDSTONE_SLAB,
                    Blocks.SANDSTONE_STAIRS, Blocks.RED_SANDSTONE_STAIRS, Blocks.RED_SANDSTONE,
                    Blocks.BIRCH_PLANKS),
            new Pal("deepslate", new Block[]{Blocks.DEEPSLATE_BRICKS, Blocks.CRACKED_DEEPSLATE_BRICKS,
                    Blocks.COBBLED_DEEPSLATE, Blocks.DEEPSLATE_TILES, Blocks.POLISHED_DEEPSLATE},
                    new int[]{38, 10, 26, 14, 12}, Blocks.COBBLED_DEEPSLATE,
                    Blocks.DEEPSLATE_BRICK_SLAB, Blocks.DEEPSLATE_BRICK_STAIRS,
                    Blocks.DARK_OAK_STAIRS, Blocks.DARK_OAK_PLANKS, Blocks.DARK_OAK_PLANKS),
            new Pal("andésite", new Block[]{Blocks.POLISHED_ANDESITE, Blocks.ANDESITE,
                    Blocks.STONE, Blocks.COBBLESTONE, Blocks.MOSSY_COBBLESTONE},
                    new int[]{32, 30, 14, 14, 10}, Blocks.COBBLESTONE, Blocks.ANDESITE_SLAB,
                    Blocks.ANDESITE_STAIRS, Blocks.SPRUCE_STAIRS, Blocks.SPRUCE_PLANKS,
                    Blocks.SPRUCE_PLANKS),
            new Pal("brique", new Block[]{Blocks.BRICKS, Blocks.MUD_BRICKS,
                    Blocks.POLISHED_GRANITE, Blocks.STONE_BRICKS, Blocks.GRANITE},
                    new int[]{48, 12, 16, 14, 10}, Blocks.COBBLESTONE, Blocks.BRICK_SLAB,
                    Blocks.BRICK_STAIRS, Blocks.DEEPSLATE_TILE_STAIRS, Blocks.DEEPSLATE_TILES,
                    Blocks.SPRUCE_PLANKS),
    };

    /** Champ de distance signée (>0 = dedans) sur les colonnes autour d'un polygone. */
    static final class Grid {
        /**
         * The grid's world origin and size in blocks; cell (i, j) is column (x0 + i, z0 + j).
         */
        final int x0, z0, w, h;
        /**
         * Row-major array indexed i + j * w: the distance from the column centre to the nearest
         * polygon edge, positive inside.
         */
        final double[] sd;

        Grid(int x0, int z0, int w, int h) {
            this.x0 = x0;
            this.z0 = z0;
            this.w = w;
            this.h = h;
            sd = new double[w * h];
            // −99 is the same value at() returns outside the grid, so unfilled cells and
            // out-of-range lookups read alike as far outside.
            Arrays.fill(sd, -99);
        }

        /**
         * Out-of-range columns return −99, so every margin test in the callers fails there instead
         * of throwing.
         */
        double at(int x, int z) {
            int i = x - x0, j = z - z0;
            return (i < 0 || j < 0 || i >= w || j >= h) ? -99 : sd[i + j * w];
        }
    }

    /**
     * Projects the point onto segment a–b, clamps the parameter t to [0, 1] and returns the
     * distance to that nearest point. With a = (0,0), b = (10,0): p = (5,3) gives t = 0.5 and
     * distance 3; p = (−4,3) clamps to t = 0 and gives 5. The 1e-9 floor turns a zero-length edge
     * (duplicate vertices) into a plain distance to a.
     */
    static double segDist(double px, double pz, double[] a, double[] b) {
        double dx = b[0] - a[0], dz = b[1] - a[1];
        double t = Math.max(0, Math.min(1,
                ((px - a[0]) * dx + (pz - a[1]) * dz) / Math.max(1e-9, dx * dx + dz * dz)));
        return Math.hypot(px - (a[0] + dx * t), pz - (a[1] + dz * t));
    }

    /** Test point-dans-polygone (ray casting). */
    static boolean inside(double px, double pz, List<double[]> poly) {
        // Even-odd rule: flips for each edge crossed by the ray running from the point toward +x,
        // so vertex winding does not matter.
        boolean in = false;
        for (int i = 0, j = poly.size() - 1; i < poly.size(); j = i++) {
            double[] a = poly.get(i), b = poly.get(j);
            // The straddle test comes first, so b[1] − a[1] is never zero in the division.
            if ((a[1] > pz) != (b[1] > pz)
                    && px < (b[0] - a[0]) * (pz - a[1]) / (b[1] - a[1]) + a[0]) in = !in;
        }
        return in;
    }

    /**
     * Builds the padded bounding-box grid and fills every cell by sampling its centre against all
     * edges, costing w·h·n distance calls.
     */
    static Grid grid(List<double[]> poly, int pad) {
        double minX = 1e9, minZ = 1e9, maxX = -1e9, maxZ = -1e9;
        for (double[] p : poly) {
            minX = Math.min(minX, p[0]);
            minZ = Math.min(minZ, p[1]);
            maxX = Math.max(maxX, p[0]);
            maxZ = Math.max(maxZ, p[1]);
        }
        // Example: vertices spanning x 10.2 to 30.7 with pad 8 give x0 = 10 − 8 = 2 and width 31 +
        // 8 − 2 + 1 = 38.
        int x0 = (int) Math.floor(minX) - pad, z0 = (int) Math.floor(minZ) - pad;
        Grid g = new Grid(x0, z0, (int) Math.ceil(maxX) + pad - x0 + 1,
                (int) Math.ceil(maxZ) + pad - z0 + 1);
        for (int j = 0; j < g.h; j++) {
            for (int i = 0; i < g.w; i++) {
                double px = g.x0 + i + 0.5, pz = g.z0 + j + 0.5;
                double d = 1e9;
                for (int k = 0; k < poly.size(); k++)
                    d = Math.min(d, segDist(px, pz, poly.get(k), poly.get((k + 1) % poly.size())));
                // The magnitude is the nearest-edge distance and the sign comes from the
                // ray-casting test.
                g.sd[i + j * g.w] = inside(px, pz, poly) ? d : -d;
            }
        }
        return g;
    }

    /** Direction cardinale dominante du vecteur (dx, dz). */
    static Direction dirOf(double dx, double dz) {
        // Ties between |dx| and |dz| go to the z axis, and a zero vector gives NORTH; for example,
        // (3, −3) yields NORTH.
        return Math.abs(dx) > Math.abs(dz)
                ? (dx > 0 ? Direction.EAST : Direction.WEST)
                : (dz > 0 ? Direction.SOUTH : Direction.NORTH);
    }

    // ====================================================================================  FORMES
    /** Sommets (planimétrie, centrés) de l'enceinte selon la forme. */
    static List<double[]> shape(String forme, double cx, double cz, double R, RandomSource r,
                                Direction face) {
        List<double[]> p = new ArrayList<>();
        // The random rotation is used by the oval, motte and default outlines; the L outline draws
        // its own.
        double rot = r.nextDouble() * Math.PI * 2;
        switch (forme) {
            // 12 to 15 vertices on an ellipse whose z radius is squeezed to 0.62–0.92 of R, each
            // radius jittered by ±4%, then rotated by rot. A motte is a near-circle of exactly 12
            // vertices.
            case "ovale", "motte" -> {
                int n = forme.equals("motte") ? 12 : 12 + r.nextInt(4);
                double ratio = forme.equals("motte") ? 1.0 : 0.62 + r.nextDouble() * 0.3;
                for (int i = 0; i < n; i++) {
                    double a = i * Math.PI * 2 / n;
                    double rr = 1 + (r.nextDouble() - 0.5) * 0.08;
                    double ex = Math.cos(a) * R * rr, ez = Math.sin(a) * R * ratio * rr;
                    p.add(new double[]{cx + ex * Math.cos(rot) - ez * Math.sin(rot),
                            cz + ex * Math.sin(rot) + ez * Math.cos(rot)});
                }
            }
            case "eperon" -> { // fer de lance pointé à l'opposé de face
                // a is the angle of the reversed face vector: for face EAST (step 1, 0) it is
                // atan2(0, −1) = π, so the tip points west at 1.35·R. The other four vertices
                // follow round the shape in angle order, which keeps the outline from crossing
                // itself.
                double a = Math.atan2(-face.getStepZ(), -face.getStepX());
                p.add(new double[]{cx + Math.cos(a) * R * 1.35, cz + Math.sin(a) * R * 1.35});
                p.add(new double[]{cx + Math.cos(a + 2.2) * R * 0.95, cz + Math.sin(a + 2.2) * R * 0.95});
                p.add(new double[]{cx + Math.cos(a + Math.PI) * R * 0.8 + Math.cos(a + Math.PI / 2) * R * 0.25,
                        cz + Math.sin(a + Math.PI) * R * 0.8 + Math.sin(a + Math.PI / 2) * R * 0.25});
                p.add(new double[]{cx + Math.cos(a + Math.PI) * R * 0.8 - Math.cos(a + Math.PI / 2) * R * 0.25,
                        cz + Math.sin(a + Math.PI) * R * 0.8 - Math.sin(a + Math.PI / 2) * R * 0.25});
                p.add(new double[]{cx + Math.cos(a - 2.2) * R * 0.95, cz + Math.sin(a - 2.2) * R * 0.95});
            }
            case "L" -> { // deux ailes en équerre, orientation tirée au sort
                double A = R * 1.1, B = R * 0.55;
                // Local corners of a 2A square with one quadrant removed. Since B = A / 2, the
                // inner corner −A + 2B is always 0. For R = 10 that gives (−11,−11), (11,−11),
                // (11,0), (0,0), (0,11), (−11,11), with the notch where x > 0 and z > 0.
                double[][] loc = {{-A, -A}, {A, -A}, {A, -A + 2 * B}, {-A + 2 * B, -A + 2 * B},
                        {-A + 2 * B, A}, {-A, A}};
                // A random quarter turn plus up to ±0.125 rad of tilt.
                double rr = r.nextInt(4) * Math.PI / 2 + (r.nextDouble() - 0.5) * 0.25;
                for (double[] q : loc)
                    p.add(new double[]{cx + q[0] * Math.cos(rr) - q[1] * Math.sin(rr),
                            cz + q[0] * Math.sin(rr) + q[1] * Math.cos(rr)});
            }
            default -> { // polygone irrégulier à angles et rayons tirés au sort
                // R under 14 gives 4–5 vertices, otherwise 5–8. Each angle moves at most 0.275 of
                // a sector and each radius is 0.80–1.15·R. Neighbours can never swap order, so the
                // outline stays a simple star-shaped polygon.
                int n = (R < 14) ? 4 + r.nextInt(2) : 5 + r.nextInt(4);
                for (int i = 0; i < n; i++) {
                    double a = rot + (i + (r.nextDouble() - 0.5) * 0.55) * Math.PI * 2 / n;
                    double rr = R * (0.80 + r.nextDouble() * 0.35);
                    p.add(new double[]{cx + Math.cos(a) * rr, cz + Math.sin(a) * rr});
                }
            }
        }
        return p;
    }

    // ======================================================================================  ENTRÉE
    public static String forteresse(Bati b, int cx, int cz, Direction face, String variant) {
        // Every helper below draws from this same source, so changing the number or order of draws
        // changes everything placed afterwards.
        RandomSource r = b.rng;
        String forme = null, taille = null;
        // Tokens are split on "_" and matched without regard to case; unknown tokens are ignored
        // and a later match overrides an earlier one. For example, "ovale_grande_chaud" gives an
        // oval, large, sandstone fortress.
        if (variant != null)
            for (String s : variant.split("_")) {
                for (String f : FORMES) if (f.equalsIgnoreCase(s)) forme = f;
                for (String t : TAILLES) if (t.equalsIgnoreCase(s)) taille = t;
            }
        if (forme == null) forme = FORMES[r.nextInt(FORMES.length)];
        // A motte with no explicit size is forced to small; an explicit size still applies to H
        // and the building list but not to the radius.
        if (taille == null) taille = forme.equals("motte") ? "petite" : TAILLES[r.nextInt(3)];
        boolean ruin = forme.equals("ruine");
        // A ruin reuses the polygon or oval outline, and "double" uses the polygon outline and
        // adds its inner ring later.
        String shapeName = ruin ? (r.nextBoolean() ? "polygone" : "ovale")
                : forme.equals("double") ? "polygone" : forme;
        // Radius ranges: small 11–13, medium 15–19, large 22–27. The motte override below sets
        // 9–11 whatever the size.
        double R = switch (taille) {
            case "petite" -> 11 + r.nextInt(3);
            case "grande" -> 22 + r.nextInt(6);
            default -> 15 + r.nextInt(5);
        };
        if (forme.equals("motte")) R = 9 + r.nextInt(3);
        // Curtain height above the platform level y0.
        int H = switch (taille) { case "petite" -> 6; case "grande" -> 9; default -> 7; };
        // "chaud" is found as a substring anywhere in the variant, even inside another token.
        boolean chaud = variant != null && variant.toLowerCase(Locale.ROOT).contains("chaud");
        // Without "chaud": 30% stone, 30% deepslate, 30% andesite, 10% brick.
        Pal pal = chaud ? PALS[1] : switch (r.nextInt(10)) {
            case 0, 1, 2 -> PALS[0]; case 3, 4, 5 -> PALS[2]; case 6, 7, 8 -> PALS[3]; default -> PALS[4];
        };
        int towerKind = r.nextInt(3); // 0 rondes à cône, 1 rondes crénelées, 2 carrées — par forteresse
        // The half-block offset puts the outline's centre on the middle of the (cx, cz) column.
        List<double[]> poly = shape(shapeName, cx + .5, cz + .5, R, r, face);
        // The 8-block pad keeps the outer parapet band and the neighbour lookups near the wall
        // inside the grid.
        Grid g = grid(poly, 8);

        // ----- plateforme aplanie sous l'emprise, courtines et cour dégagée ---------------------------
        List<Integer> hs = new ArrayList<>();
        // Ground heights are sampled on every second column inside the polygon only.
        for (int j = 0; j < g.h; j += 2)
            for (int i = 0; i < g.w; i += 2)
                if (g.sd[i + j * g.w] >= 0) hs.add(b.ground(g.x0 + i, g.z0 + j));
        // With no sampled inside column nothing has been written yet, so the call returns just
        // this message.
        if (hs.isEmpty()) return "forteresse : forme vide";
        hs.sort(Integer::compare);
        // The level is the 45th-percentile ground height; with 100 samples it is element 45 of the
        // sorted list. A motte raises it 3 blocks more.
        int y0 = hs.get((int) (hs.size() * 0.45)) + (forme.equals("motte") ? 3 : 0); // motte : plateforme perchée
        // Columns with sd of at least −0.5 are treated: sd below 2.5 is wall (about three blocks
        // thick), the rest is courtyard.
        for (int j = 0; j < g.h; j++)
            for (int i = 0; i < g.w; i++) {
                double sd = g.sd[i + j * g.w];
                if (sd < -0.5) continue;
                int x = g.x0 + i, z = g.z0 + j, gr = b.ground(x, z);
                boolean wall = sd < 2.5;
                // The foundation starts two blocks below the lower of ground and y0, so it reaches
                // into terrain that dips under the platform. Walls stand on the base block, and
                // the courtyard gets dirt topped by its surface at y0 − 1.
                for (int y = Math.min(gr - 2, y0 - 2); y <= y0 - 1; y++)
                    b.set(x, y, z, wall ? Bati.st(pal.base())
                            : (y == y0 - 1 ? courtyard(b, x, z, ruin) : Bati.st(Blocks.DIRT)));
                if (!wall) { // cour : on dégage au-dessus du sol
                    // Clears up to four blocks above the higher of ground and platform, removing
                    // terrain that stood above y0.
                    for (int y = y0; y <= Math.max(gr, y0) + 4; y++) b.set(x, y, z, Bati.st(Blocks.AIR));
                } else {
                    int top = y0 + H;
                    // Noise is mapped to 0.55 + 0.9·n, clamped to [0, 1], then scaled to 25–100%
                    // of H. Example: n = 0 gives 0.55, so 0.25 + 0.4125 = 0.6625; with H = 7 that
                    // rounds to 5 blocks.
                    if (ruin) top = y0 + (int) Math.round(H * (0.25
                            + 0.75 * Math.max(0, Math.min(1, 0.55 + b.noiseAt(x / 7.0, z / 7.0) * 0.9))));
                    // The outer band (sd < 0.5) rises to the full top, while the inner band stops
                    // at y0 + H − 2 and carries the walkway slab at y0 + H − 1. For H = 7: inner
                    // solid to y0 + 5, slab at y0 + 6, parapet to y0 + 7, merlons at y0 + 8 on
                    // columns where x + z is even.
                    boolean parapet = sd < 0.5;
                    int solidTo = parapet ? top : Math.min(top, y0 + H - 2);
                    for (int y = y0; y <= solidTo; y++) b.set(x, y, z, pal.w(r));
                    // The slab is placed only where a ruined wall still reaches walkway height.
                    if (!parapet && top >= y0 + H - 1) b.set(x, y0 + H - 1, z, Bati.slab(pal.slab(), true));
                    if (parapet && top >= y0 + H && (x + z) % 2 == 0) b.set(x, y0 + H + 1, z, pal.w(r));
                    // Only cells for which b.written is false are cleared, so the slab and merlons
                    // just set survive.
                    for (int y = Math.max(solidTo + 1, y0); y <= Math.max(gr, y0) + 4; y++)
                        if (!b.written(x, y, z)) b.set(x, y, z, Bati.st(Blocks.AIR)); // dégage au-dessus du mur
                }
            }
        // emprise enregistrée par cases de 8×8
        for (int tj = 0; tj < g.h; tj += 8) for (int ti = 0; ti < g.w; ti += 8) {
            // Per 8×8 tile, the bounding rectangle of treated columns is registered in b.cores at
            // y0; tiles with none are skipped.
            int a0 = Integer.MAX_VALUE, c0 = Integer.MAX_VALUE, a1 = Integer.MIN_VALUE, c1 = Integer.MIN_VALUE;
            for (int j = tj; j < Math.min(g.h, tj + 8); j++)
                for (int i = ti; i < Math.min(g.w, ti + 8); i++)
                    if (g.sd[i + j * g.w] >= -0.5) {
                        a0 = Math.min(a0, g.x0 + i); a1 = Math.max(a1, g.x0 + i);
                        c0 = Math.min(c0, g.z0 + j); c1 = Math.max(c1, g.z0 + j);
                    }
            if (a0 != Integer.MAX_VALUE) b.cores.add(Bati.Core.rect(new Bati.Rect(a0, c0, a1, c1), y0));
        }

        // ----- porte : côté d'au moins 9 blocs le plus tourné vers face -----------------------------
        int gate = 0; double best = -9;
        double[] cen = centroid(poly);
        for (int k = 0; k < poly.size(); k++) {
            double[] a = poly.get(k), c = poly.get((k + 1) % poly.size());
            double len = Math.hypot(c[0] - a[0], c[1] - a[1]);
            if (len < 9) continue;
            double mx = (a[0] + c[0]) / 2 - cen[0], mz = (a[1] + c[1]) / 2 - cen[1];
            double ml = Math.hypot(mx, mz);
            double sc = (mx * face.getStepX() + mz * face.getStepZ()) / Math.max(1e-6, ml);
            if (sc > best) { best = sc; gate = k; }
        }
        double[] ga = poly.get(gate), gc = poly.get((gate + 1) % poly.size());
        // Unit tangent of the gate side.
        double ux = gc[0] - ga[0], uz = gc[1] - ga[1], ul = Math.hypot(ux, uz);
        ux /= ul; uz /= ul;
        // A perpendicular of the tangent; the next line flips it if it points toward the centroid
        // rather than away.
        double nx = uz, nz = -ux; // normale vers l'extérieur
        double gmx = (ga[0] + gc[0]) / 2, gmz = (ga[1] + gc[1]) / 2;
        if ((gmx - cen[0]) * nx + (gmz - cen[1]) * nz < 0) { nx = -nx; nz = -nz; }

        // ----- tours aux sommets de l'enceinte ------------------------------------------------------
        List<double[]> towers = new ArrayList<>();
        // Minimum distance between vertex towers; vertices within 8 of the gate midpoint are
        // skipped because the gatehouse brings its own flank towers.
        double gap = taille.equals("grande") ? 15 : taille.equals("petite") ? 9 : 12;
        for (int k = 0; k < poly.size(); k++) {
            double[] v = poly.get(k);
            if (Math.hypot(v[0] - gmx, v[1] - gmz) < 8) continue;
            boolean near = false;
            for (double[] o : towers) if (Math.hypot(v[0] - o[0], v[1] - o[1]) < gap) near = true;
            if (near) continue;
            // Vertex towers are H + 4 to H + 6 tall (+2 for large); ruins scale this by 0.4–1.1.
            double tr = taille.equals("grande") ? 3.4 : taille.equals("petite") ? 2.4 : 2.9;
            int th = H + 4 + r.nextInt(3) + (taille.equals("grande") ? 2 : 0);
            if (ruin) th = (int) Math.round(th * (0.4 + r.nextDouble() * 0.7));
            // Square towers use side 7 only for the large radius 3.4, else 5, centred on the
            // rounded vertex.
            if (towerKind == 2) squareTower(b, pal, (int) Math.round(v[0]), (int) Math.round(v[1]),
                    tr > 3 ? 7 : 5, y0, th, H, ruin, r, cen);
            else roundTower(b, pal, v[0], v[1], tr, y0, th, H, towerKind == 0 && !ruin, ruin, r, cen);
            towers.add(v);
        }

        // ----- porte (après les tours : elle ouvre dans la courtine) --------------------------------
        gatehouse(b, pal, g, gmx, gmz, ux, uz, nx, nz, y0, H, ruin, r);

        // ====================================================================================  DONJON
        double kx = cen[0] - nx * R * 0.3, kz = cen[1] - nz * R * 0.3;
        if (forme.equals("double")) {
            // anneau intérieur crénelé autour du donjon
            double ir = R * 0.42;
            List<double[]> inner = new ArrayList<>();
            double ra = Math.atan2(uz, ux);
            for (double[] q : new double[][]{{-ir, -ir * 0.85}, {ir, -ir * 0.85}, {ir, ir * 0.85}, {-ir, ir * 0.85}})
                inner.add(new double[]{kx + q[0] * Math.cos(ra) - q[1] * Math.sin(ra),
                        kz + q[0] * Math.sin(ra) + q[1] * Math.cos(ra)});
            Grid gi = grid(inner, 2);
            for (int j = 0; j < gi.h; j++)
                for (int i = 0; i < gi.w; i++) {
                    double sd = gi.sd[i + j * gi.w];
                    // Only cells from −0.5 to 1.5 form the two-block ring, and cells within 3 of
                    // the outer curtain are left to it.
                    if (sd < -0.5 || sd >= 1.5) continue;
                    int x = gi.x0 + i, z = gi.z0 + j;
                    if (g.at(x, z) < 3) continue; // déjà muraille extérieure
                    boolean par = sd < 0.5;
                    // The inner parapet rises to y0 + H + 1 with merlons at y0 + H + 2. The inner
                    // band reaches y0 + H − 1 with its slab at y0 + H, one block above the outer
                    // walk.
                    for (int y = y0; y <= y0 + H + (par ? 1 : -1); y++) b.set(x, y, z, pal.w(r));
                    if (par && (x + z) % 2 == 0) b.set(x, y0 + H + 2, z, pal.w(r));
                    if (!par) b.set(x, y0 + H, z, Bati.slab(pal.slab(), true));
                }
            // porte intérieure + tourelles aux angles de l'anneau intérieur
            double ix = kx + nx * ir * 0.85, iz = kz + nz * ir * 0.85;
            for (int s = -1; s <= 1; s++) for (int d1 = -2; d1 <= 2; d1++) {
                int x = (int) Math.round(ix + ux * s + nx * d1 * 0.5), z = (int) Math.round(iz + uz * s + nz * d1 * 0.5);
                for (int y = y0; y <= y0 + 2; y++) b.set(x, y, z, Bati.st(Blocks.AIR));
            }
            // Corner turrets of radius 2.2 get walk H + 1, so their walkway floor at y0 + H
            // matches the inner slab and the breach pass finds it.
            for (double[] q : inner) roundTower(b, pal, q[0], q[1], 2.2, y0, H + 5, H + 1, towerKind == 0,
                    false, r, new double[]{kx, kz});
        }

        // The keep is always round on a motte, otherwise round one time in three.
        boolean roundKeep = forme.equals("motte") || r.nextInt(3) == 0;
        int ks = taille.equals("grande") ? 11 : taille.equals("petite") ? 7 : 9;
        if (forme.equals("motte")) { kx = cen[0]; kz = cen[1]; } // la motte loge son donjon au centre
        // The margin of half the side plus 1.5 keeps the keep body clear of the wall band once
        // fitInside adds its own 2.6.
        double[] kp = fitInside(g, kx, kz, ks / 2.0 + 1.5, cen);
        // Keep footprint one block larger than the keep on each side, used to reserve courtyard
        // space.
        Bati.Rect keepRect = new Bati.Rect((int) Math.round(kp[0]) - ks / 2 - 1, (int) Math.round(kp[1]) - ks / 2 - 1,
                (int) Math.round(kp[0]) + ks / 2 + 1, (int) Math.round(kp[1]) + ks / 2 + 1);
        int kh = (taille.equals("grande") ? 20 : taille.equals("petite") ? 13 : 16)
                + (forme.equals("motte") ? 3 : 0);
        // A ruined keep keeps 45–75% of its height.
        if (ruin) kh = (int) (kh * (0.45 + r.nextDouble() * 0.3));
        Direction kFace = dirOf(gmx - kp[0], gmz - kp[1]); // regarde la porte
        // walk = −1 disables the walkway floor and breaches, and the door faces the gate midpoint.
        if (roundKeep) roundTower(b, pal, kp[0], kp[1], ks / 2.0, y0, kh, -1, !ruin, ruin, r,
                new double[]{gmx, gmz});
        else squareKeep(b, pal, (int) Math.round(kp[0]), (int) Math.round(kp[1]), ks, y0, kh, kFace, ruin, r);

        // ====================================================================================  COUR
        List<Bati.Rect> placed = new ArrayList<>();
        // The occupied list starts with the keep grown by 2 and a 13×13 square held free in front
        // of the gate.
        placed.add(keepRect.grow(2));
        placed.add(new Bati.Rect((int) Math.round(gmx) - 6, (int) Math.round(gmz) - 6,
                (int) Math.round(gmx) + 6, (int) Math.round(gmz) + 6)); // zone tenue libre devant la porte
        // programme de bâtis (en ruine : maisons écroulées)
        List<String> todo = switch (taille) {
            case "petite" -> List.of("maison", "forge");
            case "grande" -> List.of("maison", "maison2", "forge", "grange", "entrepot", "chapelle", "maison", "boutique");
            default -> List.of("maison", "maison2", "forge", "grange", "entrepot");
        };
        todo = new ArrayList<>(todo);
        // Ruin and motte replace the building list; a fortress can only be one of them, since
        // forme holds a single value.
        if (ruin) todo = new ArrayList<>(List.of("ruine", "ruine", "ruine"));
        if (forme.equals("motte")) todo = new ArrayList<>(List.of("maison", "forge")); // peu de place
        int built = 0;
        for (String t : todo) {
            // Ruined houses measure 7–11 by 6–9; other kinds take their size from Lieux.dims.
            int[] dim = t.equals("ruine") ? new int[]{7 + r.nextInt(5), 6 + r.nextInt(4)}
                    : Lieux.dims(t, r);
            // Up to 70 attempts per building; if all fail the building is silently dropped and
            // built is not counted.
            for (int tries = 0; tries < 70; tries++) {
                // 40 tentatives adossées aux courtines (hors côté de la porte), 30 au hasard
                double px, pz;
                int bx, bz;
                if (tries < 40) {
                    int k = r.nextInt(poly.size());
                    // Drawing the gate side wastes that attempt rather than redrawing.
                    if (k == gate) continue;
                    double[] a = poly.get(k), c = poly.get((k + 1) % poly.size());
                    // The anchor lies 20–80% along the side, then is pushed inward by 3.6 plus
                    // half the depth; depth 8 gives an offset of 7.6.
                    double tt = 0.2 + r.nextDouble() * 0.6;
                    px = a[0] + (c[0] - a[0]) * tt;
                    pz = a[1] + (c[1] - a[1]) * tt;
                    double ex = c[0] - a[0], ez = c[1] - a[1], el = Math.hypot(ex, ez);
                    // Side normal, flipped to point toward the centroid, which also serves as the
                    // building's facing.
                    double inx = -ez / el, inz = ex / el;
                    if ((cen[0] - px) * inx + (cen[1] - pz) * inz < 0) { inx = -inx; inz = -inz; }
                    double off = 3.6 + dim[1] / 2.0;
                    bx = (int) Math.round(px + inx * off);
                    bz = (int) Math.round(pz + inz * off);
                    px = inx; pz = inz; // px/pz réutilisés comme vecteur d'entrée ci-dessous
                } else {
                    // Random cell, facing the centroid; cells within one block of it are skipped
                    // because the direction would be meaningless.
                    bx = g.x0 + r.nextInt(g.w);
                    bz = g.z0 + r.nextInt(g.h);
                    px = cen[0] - bx; pz = cen[1] - bz;
                    if (Math.hypot(px, pz) < 1) continue;
                }
                Bati.Frame f0 = Bati.Frame.centered(bx, bz, y0, dim[0], dim[1], dirOf(px, pz));
                Bati.Rect rr = f0.rect();
                // Every footprint column must sit at least 2.8 deep, just past the wall band that
                // ends at 2.5.
                if (!allInside(g, rr, 2.8)) continue;
                boolean clash = false;
                // Any earlier rectangle grown by 2 must miss this one, keeping a gap between
                // buildings.
                for (Bati.Rect o : placed) if (o.grow(2).intersects(rr)) { clash = true; break; }
                if (clash) continue;
                placed.add(rr);
                if (t.equals("ruine")) ruinHouse(b, pal, f0, r);
                else {
                    int door = Lieux.buildPiece(b, t, f0);
                    // Integer.MIN_VALUE from buildPiece means no door; otherwise a one-wide path
                    // runs from just outside the door to the centroid.
                    if (door > Integer.MIN_VALUE) b.path(f0.x(door, -1), f0.z(door, -1),
                            (int) Math.round(cen[0]), (int) Math.round(cen[1]), 1);
                }
                built++;
                break;
            }
        }

        // ----- puits / feu de camp dans la cour ------------------------------------------------------
        double[] wp = fitInside(g, cen[0] + nx * R * 0.15, cen[1] + nz * R * 0.15, 3, cen);
        boolean wellFree = true;
        for (Bati.Rect o : placed)
            if (o.grow(1).contains((int) Math.round(wp[0]), (int) Math.round(wp[1]))) wellFree = false;
        if (wellFree && !ruin) {
            if (r.nextBoolean()) Pieces.well(b, (int) Math.round(wp[0]), (int) Math.round(wp[1]), y0);
            else Pieces.campfire(b, (int) Math.round(wp[0]), (int) Math.round(wp[1]), y0);
        }
        // ----- remplissage de la cour --------------------------------------------------------------------
        for (int t = 0; t < 40; t++) {
            int x = g.x0 + r.nextInt(g.w), z = g.z0 + r.nextInt(g.h);
            double sd = g.at(x, z);
            if (sd < 2.6 || sd > 3.6) continue; // bande au pied des courtines, côté cour
            boolean clash = false;
            for (Bati.Rect o : placed) if (o.contains(x, z)) { clash = true; break; }
            if (clash) continue;
            if (b.written(x, y0, z) && !b.get(x, y0, z).isAir()) continue;
            if (ruin) b.set(x, y0, z, r.nextBoolean() ? pal.w(r) : Bati.st(Blocks.MOSSY_COBBLESTONE));
            else b.set(x, y0, z, r.nextInt(3) == 0 ? Bati.st(Blocks.HAY_BLOCK)
                    : Bati.facing(Blocks.BARREL, Direction.UP));
        }
        // échelles de la cour au chemin de ronde, adossées à la courtine
        int ladders = 0;
        // Up to 400 tries for 2 ladders (4 when large).
        for (int t = 0; t < 400 && ladders < (taille.equals("grande") ? 4 : 2); t++) {
            int x = g.x0 + r.nextInt(g.w), z = g.z0 + r.nextInt(g.h);
            double sd = g.at(x, z);
            // Only the first courtyard row against the wall qualifies.
            if (sd < 2.5 || sd >= 3.5) continue;
            Direction away = null;
            for (Direction d1 : Direction.Plane.HORIZONTAL)
                if (g.at(x - d1.getStepX(), z - d1.getStepZ()) < 2.5
                        && g.at(x - d1.getStepX(), z - d1.getStepZ()) >= 0.5) away = d1;
            // Cells without such a neighbour, or within 7 of the gate midpoint, are skipped.
            if (away == null || Math.hypot(x - gmx, z - gmz) < 7) continue;
            boolean clash = false;
            for (Bati.Rect o : placed) if (o.grow(1).contains(x, z)) { clash = true; break; }
            if (clash) continue;
            // The ladder runs from y0 to y0 + H − 1, the height of the walkway slab beside it.
            for (int y = y0; y <= y0 + H - 1; y++) b.set(x, y, z, Bati.facing(Blocks.LADDER, away));
            ladders++;
        }
        // lanternes sur poteaux dans la cour
        int lanternes = 0;
        if (!ruin) for (int t = 0; t < 30; t++) {
            int x = g.x0 + r.nextInt(g.w), z = g.z0 + r.nextInt(g.h);
            // Lantern posts only go at least 5 blocks deep into the courtyard.
            if (g.at(x, z) < 5) continue;
            boolean clash = false;
            for (Bati.Rect o : placed) if (o.grow(2).contains(x, z)) { clash = true; break; }
            if (clash) continue;
            if (b.written(x, y0, z) && !b.get(x, y0, z).isAir()) continue;
            b.set(x, y0, z, Bati.st(Blocks.SPRUCE_FENCE));
            b.set(x, y0 + 1, z, Bati.st(Blocks.SPRUCE_FENCE));
            b.set(x, y0 + 2, z, Bati.st(Blocks.LANTERN));
            if (++lanternes > 34) break;
        }

        b.clearTrees(4);
        b.blend(10, true);
        // The approach path runs along the outward normal from 3 to 18 blocks outside the gate.
        b.path((int) Math.round(gmx + nx * 3), (int) Math.round(gmz + nz * 3),
                (int) Math.round(gmx + nx * 18), (int) Math.round(gmz + nz * 18), 3);
        // The summary reports shape, size, palette, side count, tower and keep styles, and the
        // number of towers and buildings actually built.
        return "forteresse " + forme + " " + taille + " (" + pal.name + ", " + poly.size()
                + " côtés, tours " + (towerKind == 0 ? "rondes à cône" : towerKind == 1 ? "rondes crénelées"
                : "carrées") + ", donjon " + (roundKeep ? "rond" : "carré") + ") : "
                + towers.size() + " tours, " + built + " bâtiments";
    }

    // ==========================================================================================  OUTILS
    /** Sol de cour : pavage, mousse ou herbe selon le bruit ; en ruine, herbe, mousse, pavés moussus ou terre. */
    static BlockState courtyard(Bati b, int x, int z, boolean ruin) {
        // The noise coordinates are tripled, so the surface pattern changes over a few blocks.
        double n = b.noise(x * 3, z * 3);
        if (ruin) return n > 0.1 ? Bati.st(Blocks.GRASS_BLOCK)
                : n > -0.2 ? Bati.st(Blocks.MOSS_BLOCK)
                : (b.rng.nextBoolean() ? Bati.st(Blocks.MOSSY_COBBLESTONE) : Bati.st(Blocks.COARSE_DIRT));
        // Intact courtyards are grass above 0.5, moss from 0.3 to 0.5, else b.paving().
        return n > 0.5 ? Bati.st(Blocks.GRASS_BLOCK)
                : n > 0.3 ? Bati.st(Blocks.MOSS_BLOCK) : b.paving();
    }

    /**
     * The plain average of the vertices, not the area centroid of the polygon.
     */
    static double[] centroid(List<double[]> p) {
        double sx = 0, sz = 0;
        for (double[] q : p) { sx += q[0]; sz += q[1]; }
        return new double[]{sx / p.size(), sz / p.size()};
    }

    /** L'emprise rectangulaire reste-t-elle partout à au moins [margin] du bord de l'enceinte ? */
    static boolean allInside(Grid g, Bati.Rect r, double margin) {
        // Both rectangle bounds are inclusive; the first column below the margin rejects the
        // rectangle.
        for (int x = r.x0(); x <= r.x1(); x++) for (int z = r.z0(); z <= r.z1(); z++)
            if (g.at(x, z) < margin) return false;
        return true;
    }

    /** Rapproche (x,z) du centre le moins possible pour garder [rad] + 2.6 de marge au bord ; sinon le centre. */
    static double[] fitInside(Grid g, double x, double z, double rad, double[] cen) {
        // Tests 21 points from (x, z) toward the centre, t = 0 to 1, and returns the first with sd
        // of at least rad + 2.6. With rad = 3 that is 5.6. The last step is the centre itself, and
        // cen is returned even if it also fails.
        for (int k = 0; k <= 20; k++) {
            double t = k / 20.0;
            double px = x + (cen[0] - x) * t, pz = z + (cen[1] - z) * t;
            if (g.at((int) Math.floor(px), (int) Math.floor(pz)) >= rad + 2.6) return new double[]{px, pz};
        }
        return cen;
    }

    // =========================================================================================  TOURS RONDES
    /** Tour ronde creuse : couronne de murs percée de fentes, planchers, échelle, cône ou créneaux. */
    static void roundTower(Bati b, Pal pal, double cx, double cz, double R, int y0, int h, int walk,
                           boolean cone, boolean ruin, RandomSource r, double[] toward) {
        // k bounds the square scan around the disk.
        int k = (int) Math.ceil(R + 1);
        int icx = (int) Math.floor(cx), icz = (int) Math.floor(cz);
        // in points toward the given target, so the door opens that way and the ladder sits on the
        // far side.
        Direction in = dirOf(toward[0] - cx, toward[1] - cz); // intérieur = vers [toward]
        // Ladder column, round(R − 1.5) (at least 1) blocks from the centre opposite in: for R =
        // 2.9 that is 1 block.
        int ladX = icx - in.getStepX() * (int) Math.max(1, Math.round(R - 1.5));
        int ladZ = icz - in.getStepZ() * (int) Math.max(1, Math.round(R - 1.5));
        Map<Long, Integer> tops = new HashMap<>();
        for (int dx = -k; dx <= k; dx++) for (int dz = -k; dz <= k; dz++) {
            int x = icx + dx, z = icz + dz;
            double d = Math.hypot(x + .5 - cx, z + .5 - cz);
            // The disk is d ≤ R + 0.5, and the wall ring is d > R − 0.9, roughly 1.4 blocks thick.
            if (d > R + .5) continue;
            boolean wall = d > R - .9;
            int gr = b.ground(x, z);
            int top = h;
            // Ruined ring height is 55–100% of h, following the noise.
            if (ruin) top = (int) Math.round(h * (0.55 + 0.45
                    * (0.5 + 0.5 * b.noiseAt(x / 2.5, z / 2.5))));
            for (int y = Math.min(gr - 2, y0 - 2); y <= y0 - 1; y++)
                b.set(x, y, z, Bati.st(pal.base()));
            // Fills the ring with stone and clears the shaft up to each column's top.
            for (int ly = 0; ly < top; ly++)
                b.set(x, y0 + ly, z, wall ? pal.w(r) : Bati.st(Blocks.AIR));
            if (!wall) {
                b.set(x, y0 - 1, z, Bati.st(pal.floor()));
                // Floors every 5 blocks below the top; the ladder column is skipped so it stays
                // climbable.
                for (int ly = 5; ly < top - 1; ly += 5) if (!(x == ladX && z == ladZ))
                    b.set(x, y0 + ly, z, Bati.st(pal.floor()));
                // The walkway floor at y0 + walk − 1 lines up with the curtain slab when walk = H.
                if (walk > 0 && walk < top - 1 && !(x == ladX && z == ladZ))
                    b.set(x, y0 + walk - 1, z, Bati.st(pal.floor()));
                // Without a cone the tower gets a flat roof and merlons on even x + z.
                if (!cone && !ruin) b.set(x, y0 + top - 1, z, Bati.st(pal.floor()));
            } else if (!cone && !ruin && (x + z) % 2 == 0) {
                b.set(x, y0 + top, z, pal.w(r));
            }
            tops.put(((long) x << 32) ^ (z & 0xffffffffL), top);
        }
        // échelle droite du sol au sommet
        int top = h;
        // The ladder runs up to h − 1 using the unreduced height.
        for (int ly = 0; ly < top - 1; ly++) b.set(ladX, y0 + ly, ladZ, Bati.facing(Blocks.LADDER, in));
        // porte vers l'intérieur
        int doorX = icx + in.getStepX() * (int) Math.round(R - .4), doorZ = icz + in.getStepZ() * (int) Math.round(R - .4);
        b.set(doorX, y0, doorZ, Bati.st(Blocks.AIR));
        b.set(doorX, y0 + 1, doorZ, Bati.st(Blocks.AIR));
        b.set(doorX, y0 - 1, doorZ, Bati.st(pal.floor()));
        // brèches du chemin de ronde là où une dalle de courtine touche la tour
        if (walk > 0) for (int dx = -k; dx <= k; dx++) for (int dz = -k; dz <= k; dz++) {
            int x = icx + dx, z = icz + dz;
            double d = Math.hypot(x + .5 - cx, z + .5 - cz);
            if (d <= R - .9 || d > R + .5) continue;
            for (Direction o : Direction.Plane.HORIZONTAL) {
                int ox = x + o.getStepX(), oz = z + o.getStepZ();
                double od = Math.hypot(ox + .5 - cx, oz + .5 - cz);
                if (od > R + .5 && b.written(ox, y0 + walk - 1, oz)
                        && b.get(ox, y0 + walk - 1, oz).getBlock() == pal.slab()) {
                    b.set(x, y0 + walk, z, Bati.st(Blocks.AIR));
                    b.set(x, y0 + walk + 1, z, Bati.st(Blocks.AIR));
                }
            }
        }
        if (!ruin) {
            // meurtrières
            for (int ly = 3; ly < top - 2; ly += 4) for (Direction o : Direction.Plane.HORIZONTAL) {
                if (o == in) continue;
                int x = icx + o.getStepX() * (int) Math.round(R - .4), z = icz + o.getStepZ() * (int) Math.round(R - .4);
                b.set(x, y0 + ly, z, Bati.st(Blocks.AIR));
            }
            b.set(icx, y0, icz, Bati.st(Blocks.LANTERN));
            if (cone) {
                // The value cone returns is used as the flag's height.
                int tip = Grands.cone(b, icx, icz, R + 1.2, y0 + top, pal.roofStair(), pal.roofFull());
                if (r.nextBoolean()) b.flag(icx, tip, icz, in.getClockWise()); // drapeau au sommet du cône
            }
        } else {
            // gravats au sol autour
            for (int t = 0; t < 6; t++) {
                // Six rubble attempts within k + 1 of the centre, skipping the tower disk and
                // cells already written.
                int x = icx + r.nextInt(2 * k + 3) - k - 1, z = icz + r.nextInt(2 * k + 3) - k - 1;
                if (Math.hypot(x - cx, z - cz) < R + .5) continue;
                int gy = b.ground(x, z);
                if (!b.written(x, gy, z)) b.set(x, gy, z, r.nextBoolean()
                        ? pal.w(r) : Bati.st(Blocks.MOSSY_COBBLESTONE));
            }
        }
    }

    // =====================================================================================  TOURS CARRÉES
    /** Tour carrée creuse : murs, planchers, échelle, créneaux et parfois toit en croupe. */
    static void squareTower(Bati b, Pal pal, int cx, int cz, int s, int y0, int h, int walk,
                            boolean ruin, RandomSource r, double[] cen) {
        // The frame faces the enclosure centre; the ladder is at local (1, s − 2) and the door at
        // (s / 2, 0).
        Bati.Frame f = Bati.Frame.centered(cx, cz, y0, s, s,
                dirOf(cen[0] - cx, cen[1] - cz)); // tournée vers le centre de l'enceinte
        int top = h;
        for (int lx = 0; lx < s; lx++) for (int lz = 0; lz < s; lz++) {
            boolean edge = lx == 0 || lz == 0 || lx == s - 1 || lz == s - 1;
            int x = f.x(lx, lz), z = f.z(lx, lz);
            int gr = b.ground(x, z);
            // Ruined height is 50–100% of h, since 0.5 + 0.5·(0.5 + 0.5·n) spans that range for n
            // in [−1, 1].
            int t = ruin ? (int) Math.round(h * (0.5 + 0.5 * (0.5 + 0.5 * b.noiseAt(x / 2.5, z / 2.5)))) : top;
            for (int y = Math.min(gr - 2, y0 - 2); y <= y0 - 1; y++)
                b.set(x, y, z, edge ? Bati.st(pal.base()) : Bati.st(pal.floor()));
            for (int ly = 0; ly < t; ly++)
                b.set(x, y0 + ly, z, edge ? pal.w(r) : Bati.st(Blocks.AIR));
            if (!edge) {
                // Floors every 5 blocks skip the ladder cell, as in round towers.
                for (int ly = 5; ly < t - 1; ly += 5) if (!(lx == 1 && lz == s - 2))
                    b.set(x, y0 + ly, z, Bati.st(pal.floor()));
                if (walk > 0 && walk < t - 1 && !(lx == 1 && lz == s - 2))
                    b.set(x, y0 + walk - 1, z, Bati.st(pal.floor()));
                if (!ruin) b.set(x, y0 + t - 1, z, Bati.st(pal.floor()));
            } else if (!ruin && (lx + lz) % 2 == 0) b.set(x, y0 + t, z, pal.w(r));
        }
        for (int ly = 0; ly < top - 1; ly++) b.set(f, 1, ly, s - 2, Bati.facing(Blocks.LADDER, Direction.NORTH));
        b.set(f, s / 2, 0, 0, Bati.st(Blocks.AIR));
        b.set(f, s / 2, 1, 0, Bati.st(Blocks.AIR));
        // Opens two blocks at walkway height in the middle of the two side walls lx = 0 and s − 1,
        // where the curtain is expected to join; the inner loop repeats the same cells.
        if (walk > 0) for (int lz = 0; lz < s; lz++) for (int lx : new int[]{0, s - 1}) {
            b.set(f, lx, walk, s / 2, Bati.st(Blocks.AIR));
            b.set(f, lx, walk + 1, s / 2, Bati.st(Blocks.AIR));
        }
        if (!ruin) {
            b.set(f, s / 2, 0, s / 2, Bati.st(Blocks.LANTERN));
            if (r.nextInt(3) == 0) {
                // A hipped roof one block above the top one time in three, with a flag half the
                // time.
                int tip = Pieces.hipRoof(b, f, 0, 0, s - 1, s - 1, top + 1, pal.roofStair(), Blocks.DEEPSLATE_TILE_SLAB);
                if (r.nextBoolean()) b.flag(f.x(s / 2, s / 2), y0 + tip, f.z(s / 2, s / 2), f.dir(Direction.EAST));
            }
        }
    }

    // ========================================================================================  DONJON CARRÉ
    /** Le donjon carré : murs aux chaînes d'angle, planchers tous les 5 blocs, échelle, porte,
        bannières, vitres, lanternes suspendues, et couronnement (créneaux, toit ou flèche) avec drapeau. */
    static void squareKeep(Bati b, Pal pal, int cx, int cz, int s, int y0, int h,
                           Direction face, boolean ruin, RandomSource r) {
        Bati.Frame f = Bati.Frame.centered(cx, cz, y0, s, s, face);
        // Crown style is drawn even for ruins, which return before the roof or spire is built.
        int crown = r.nextInt(3); // 0 créneaux, 1 toit, 2 flèche
        for (int lx = 0; lx < s; lx++) for (int lz = 0; lz < s; lz++) {
            boolean edge = lx == 0 || lz == 0 || lx == s - 1 || lz == s - 1;
            boolean corner = (lx == 0 || lx == s - 1) && (lz == 0 || lz == s - 1);
            int x = f.x(lx, lz), z = f.z(lx, lz);
            int gr = b.ground(x, z);
            int t = ruin ? (int) Math.round(h * (0.5 + 0.5 * (0.5 + 0.5 * b.noiseAt(x / 3.0, z / 3.0)))) : h;
            for (int y = Math.min(gr - 2, y0 - 2); y <= y0 - 1; y++)
                b.set(x, y, z, edge ? Bati.st(pal.base()) : Bati.st(pal.floor()));
            for (int ly = 0; ly < t; ly++)
                b.set(x, y0 + ly, z, edge ? (corner && ly % 4 == 0 ? Bati.st(pal.base()) : pal.w(r))
                        : Bati.st(Blocks.AIR));
            if (!edge) {
                for (int ly = 5; ly < t; ly += 5) if (!(lx == 1 && lz == s - 2))
                    b.set(x, y0 + ly, z, Bati.st(pal.floor()));
            }
            if (!ruin && edge && crown == 0) {
                // Crown 0 adds four-block corner turrets and merlons on even lx + lz.
                if (corner) for (int ly = h; ly <= h + 3; ly++) b.set(x, y0 + ly, z, pal.w(r)); // tourelles
                else if ((lx + lz) % 2 == 0) b.set(x, y0 + h, z, pal.w(r)); // créneaux
            }
            // The floor at h − 1 makes the top storey deck under any crown.
            if (!ruin && !edge) b.set(x, y0 + h - 1, z, Bati.st(pal.floor())); // plancher de l'étage haut
        }
        // échelle, porte, bannières, vitres, lanternes suspendues
        for (int ly = 0; ly < h - 1; ly++) b.set(f, 1, ly, s - 2, Bati.facing(Blocks.LADDER, Direction.NORTH));
        int m = s / 2;
        b.set(f, m, 0, 0, Bati.st(Blocks.AIR));
        b.set(f, m, 1, 0, Bati.st(Blocks.AIR));
        // The door, banners and ladder are placed even on a ruined keep.
        Pieces.putDoor(b, f, m, 0, Blocks.SPRUCE_DOOR);
        b.banner(f, m - 1, 3, -1, Direction.NORTH);
        b.banner(f, m + 1, 3, -1, Direction.NORTH);
        if (!ruin) {
            // Glass panes at the middle of each wall from height 7 every 5 blocks, intact keeps
            // only.
            for (int ly = 7; ly < h - 2; ly += 5) for (int[] w : new int[][]{{m, 0}, {m, s - 1}, {0, m}, {s - 1, m}})
                b.set(f, w[0], ly, w[1], Bati.st(Blocks.GLASS_PANE));
        }
        // Hanging lights at the centre, at 4, 9, 14 and so on, just under each 5-block floor.
        for (int ly = 4; ly < h; ly += 5) b.set(f, m, ly, m, Bati.hanging());
        if (ruin) return;
        if (crown == 1) {
            int tip = Pieces.hipRoof(b, f, 0, 0, s - 1, s - 1, h, pal.roofStair(), Blocks.DEEPSLATE_TILE_SLAB);
            b.flag(f.x(m, m), y0 + tip, f.z(m, m), f.dir(Direction.EAST));
        } else if (crown == 2) {
            int tip = Grands.spire(b, f, -1, -1, s, s, h, Grands.SPIRE, Grands.SPIRE_FULL);
            b.flag(f.x(m, m), y0 + tip, f.z(m, m), f.dir(Direction.EAST));
        } else {
            b.flag(f.x(m, m), y0 + h, f.z(m, m), f.dir(Direction.EAST));
        }
    }

    // ========================================================================================  PORTE
    /** La porte : passage dans la courtine avec herse, deux tours rondes qui flanquent le passage,
        bannières et lanternes sur muret devant l'entrée. */
    static void gatehouse(Bati b, Pal pal, Grid g, double mx, double mz, double ux, double uz,
                          double nx, double nz, int y0, int H, boolean ruin, RandomSource r) {
        // ouverture dans la courtine, là où -0.6 ≤ sd ≤ 3.2
        for (double s = -1.5; s <= 1.5; s += 0.5)
            for (double d = -3.5; d <= 1.5; d += 0.5) {
                int x = (int) Math.floor(mx + ux * s + nx * d), z = (int) Math.floor(mz + uz * s + nz * d);
                double sd = g.at(x, z);
                if (sd < -0.6 || sd > 3.2) continue;
                // Four blocks of air with stone bricks underneath; intact gates get iron bars at
                // y0 + 3 over the outer band.
                for (int y = y0; y <= y0 + 3; y++) b.set(x, y, z, Bati.st(Blocks.AIR));
                b.set(x, y0 - 1, z, Bati.st(Blocks.STONE_BRICKS));
                if (sd < 0.5 && !ruin) b.set(x, y0 + 3, z, Bati.st(Blocks.IRON_BARS)); // herse
            }
        Direction out = dirOf(nx, nz);
        for (int sgn = -1; sgn <= 1; sgn += 2) {
            // Flank towers stand 3.8 to each side and 0.6 outward, radius 2.3, height H + 3, walk
            // H, with doors facing a point 6 blocks inside.
            double tx = mx + ux * sgn * 3.8 + nx * 0.6, tz = mz + uz * sgn * 3.8 + nz * 0.6;
            roundTower(b, pal, tx, tz, 2.3, y0, H + 3, H, false, ruin, r,
                    new double[]{mx - nx * 6, mz - nz * 6});
            if (!ruin) {
                // bannière sur la tour, lanterne sur muret devant
                int bx = (int) Math.floor(mx + ux * sgn * 2.2 + nx * 1.1);
                int bz = (int) Math.floor(mz + uz * sgn * 2.2 + nz * 1.1);
                b.banner(bx, y0 + H - 2, bz, out);
                int lx = (int) Math.floor(mx + ux * sgn * 2.4 + nx * 2.2);
                int lz = (int) Math.floor(mz + uz * sgn * 2.4 + nz * 2.2);
                int gy = b.ground(lx, lz);
                b.set(lx, Math.max(gy, y0), lz, Bati.st(Blocks.STONE_BRICK_WALL));
                b.set(lx, Math.max(gy, y0) + 1, lz, Bati.st(Blocks.LANTERN));
            }
        }
    }

    // ===========================================================================================  RUINE
    /** Une maison en ruine : murs arasés à hauteur bruitée, sol semé de mousse et de pavés. */
    static void ruinHouse(Bati b, Pal pal, Bati.Frame f, RandomSource r) {
        for (int lx = 0; lx < f.w; lx++) for (int lz = 0; lz < f.d; lz++) {
            boolean edge = lx == 0 || lz == 0 || lx == f.w - 1 || lz == f.d - 1;
            // Inside the house, one cell in four gets moss carpet or cobblestone.
            if (!edge) { // l'intérieur aussi a reverdi
                if (r.nextInt(4) == 0) b.set(f, lx, 0, lz, r.nextBoolean()
                        ? Bati.st(Blocks.MOSS_CARPET) : Bati.st(Blocks.COBBLESTONE));
                continue;
            }
            // Wall height is 1–4 blocks from noise; the middle of the front wall (lz = 0) is left
            // at 0 as the door gap.
            int t = 1 + (int) Math.round(3 * (0.5 + 0.5 * b.noiseAt(f.x(lx, lz) / 2.0, f.z(lx, lz) / 2.0)));
            if (lz == 0 && lx == f.w / 2) t = 0; // emplacement de l'ancienne porte
            for (int ly = 0; ly < t; ly++)
                b.set(f, lx, ly, lz, r.nextInt(5) == 0 ? Bati.st(Blocks.MOSSY_COBBLESTONE) : pal.w(r));
        }
    }
}
