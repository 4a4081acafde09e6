/*
 * Builds a generated village around (cx, cz) and returns a one-line summary of what was placed.
 * The roads come first: random walks from the centre form a trunk, plus either a perpendicular
 * crossing or a few side branches. They are stored as integer segments that every later placement
 * must keep clear of. Buildings, small extras, lanterns and trees then go beside the roads, each
 * checked against what b already holds. The order matters: the square is laid before terrain
 * blending, while road and doorstep paths are paved only after it. All randomness comes from
 * b.rng.
 */
package com.dornetor.mod.lieux;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;

/** Les BOURGS — villages et hameaux GENERES. Une ou plusieurs routes en MARCHE
 *  ALEATOIRE partent du centre en evitant l'eau et les pentes trop fortes. Le long
 *  des routes, le BATI pose maisons / granges / champs selon la variante, puis
 *  seme potagers, charrettes, bucher, ruches et enclos au fil des allees.
 *  Lanternes, arbres, fleurs et chemins ferment le village.
 *
 *  - VARIANTES (parametre {@code variant}, aleatoire si vide/inconnu) :
 *      "bourg"     : village principal - axe large, 2-3 branches
 *      "hameau"    : petit village epars, routes sinueuses et etroites, 3-4 branches, champs + enclos
 *      "carrefour" : deux routes qui se croisent - larges (3), place a la croisee
 *      "rue"       : une longue route, 0-1 branche */
public final class Bourgs {
    /**
     * Only static methods are used, so the class is never instantiated.
     */
    private Bourgs() {}

    /**
     * Any variant not in this array, null included, is replaced by a random entry from it, so a
     * name added here also becomes a random choice.
     */
    public static final String[] VARIANTES = {"rue", "carrefour", "bourg", "hameau"};

    /** une route : points en double + largeur du chemin pose. */
    record Road(List<double[]> pts, int w) {}

    /** marche aleatoire : la route ONDULE autour de son cap + quelques essais de
     *  virage (eau / pente trop forte) pour se FAUFILER plutot que de buter. */
    static List<double[]> walk(Bati b, double x, double z, double a, int len, double curv) {
        // Each step moves 2 blocks, so len/2 steps give a road about len blocks long; for example
        // len 35 gives 17 steps and at most 18 points. The drift da keeps 75% of its value each
        // step and gains Gaussian noise scaled by curv. After a successful step the accepted
        // heading becomes the new course and da resets to 0.
        RandomSource r = b.rng;
        List<double[]> pts = new ArrayList<>();
        pts.add(new double[]{x, z});
        double da = 0;
        for (int s = 0; s < len / 2; s++) {
            da = da * .75 + r.nextGaussian() * curv;
            double na = a + da;
            boolean ok = false;
            for (int t = 0; t < 7 && !ok; t++) {            // essaie le cap, puis s'ecarte en zigzag
                // The heading offsets tried for t = 0 to 6 are 0, +.35, -.35, +.70, -.70, +1.05
                // and -1.05 radians.
                double ta = na + (t == 0 ? 0 : (t % 2 == 1 ? 1 : -1) * .35 * ((t + 1) / 2));
                double nx = x + Math.cos(ta) * 2.0, nz = z + Math.sin(ta) * 2.0;
                int gx = (int) Math.floor(nx), gz = (int) Math.floor(nz);
                if (b.wet(gx, gz)) continue;                 // pas dans l'eau
                // A step is rejected when its ground height differs by more than 2 from the ground
                // of the current cell.
                if (Math.abs(b.ground(gx, gz) - b.ground((int) Math.floor(x), (int) Math.floor(z))) > 2) continue;
                a = ta; da = 0; x = nx; z = nz; ok = true;
            }
            // The returned list always holds at least the start point, even when the very first
            // step is blocked.
            if (!ok) break;                                   // bloquee de toutes parts : fin de la route
            pts.add(new double[]{x, z});
        }
        return pts;
    }

    public static String bourg(Bati b, int cx, int cz, String variant) {
        RandomSource r = b.rng;
        String v = variant;
        if (v == null || !List.of(VARIANTES).contains(v)) v = VARIANTES[r.nextInt(VARIANTES.length)];
        Pieces.Style main = Pieces.Style.random(r);
        b.style = main;                                       // style natif du village
        boolean hameau = v.equals("hameau");

        // ---- 1. LE TRACE : tronc + croisement ou embranchements en marche aleatoire ----
        List<Road> roads = new ArrayList<>();
        double a0 = r.nextDouble() * Math.PI * 2;
        // Total lengths are 70-89 for hameau, 66-85 for rue and 56-71 otherwise; each half walks
        // L/2 of that.
        int L = hameau ? 70 + r.nextInt(20) : v.equals("rue") ? 66 + r.nextInt(20) : 56 + r.nextInt(16);
        double curv = hameau ? .20 : .09;                    // hameau : lacets prononces
        List<double[]> fwd = walk(b, cx + .5, cz + .5, a0, L / 2, curv);
        List<double[]> back = walk(b, cx + .5, cz + .5, a0 + Math.PI, L / 2, curv);
        List<double[]> trunk = new ArrayList<>();
        // Index 0 of back is skipped because it is the centre, which fwd also starts with, so the
        // centre appears once; a back list of 5 points adds back[4] down to back[1].
        for (int i = back.size() - 1; i > 0; i--) trunk.add(back.get(i));     // bout a bout en allant au centre
        trunk.addAll(fwd);
        roads.add(new Road(trunk, hameau ? 2 : 3));
        int mid = back.size() - 1;                            // indice du centre dans le tronc
        double[] square = null;

        if (v.equals("carrefour")) {
            // The crossing heading is a0 + π/2, give or take 0.25 radians.
            double a1 = a0 + Math.PI / 2 + (r.nextDouble() - .5) * .5;   // ~perpendiculaire
            List<double[]> f2 = walk(b, cx + .5, cz + .5, a1, 22 + r.nextInt(10), curv);
            List<double[]> b2 = walk(b, cx + .5, cz + .5, a1 + Math.PI, 22 + r.nextInt(10), curv);
            List<double[]> cross = new ArrayList<>();
            for (int i = b2.size() - 1; i > 0; i--) cross.add(b2.get(i));
            cross.addAll(f2);
            roads.add(new Road(cross, 3));
            square = new double[]{cx + .5, cz + .5};         // la croisee = la place
        } else {
            // Branch counts are 3-4 for hameau, 2-3 for bourg and 0-1 for rue.
            int nb = hameau ? 3 + r.nextInt(2) : v.equals("bourg") ? 2 + r.nextInt(2) : r.nextInt(2);
            // Requiring 8 points keeps the nextInt bound at 2 or more and puts `at` in [3,
            // size-4], so at+1 exists and no branch starts at an end; a size of 8 gives `at` of 3
            // or 4.
            for (int k = 0; k < nb && trunk.size() >= 8; k++) {      // embranchements
                int at = 3 + r.nextInt(trunk.size() - 6);
                double[] p = trunk.get(at), q = trunk.get(at + 1);
                // The branch heads off the local trunk direction, to the left or right, at about a
                // right angle plus or minus 0.35 radians.
                double ta = Math.atan2(q[1] - p[1], q[0] - p[0]) + (r.nextBoolean() ? 1 : -1)
                        * (Math.PI / 2 + (r.nextDouble() - .5) * .7);
                List<double[]> br = walk(b, p[0], p[1], ta, hameau ? 12 + r.nextInt(12) : 18 + r.nextInt(16), curv * 1.4);
                // Branches under 4 points are dropped, so they are never paved and get no
                // buildings.
                if (br.size() >= 4) {
                    roads.add(new Road(br, 2));
                    // Only the first kept branch that wins the coin toss becomes the square, so
                    // rue and bourg may have none.
                    if (square == null && !hameau && r.nextBoolean()) square = p;   // une petite place a la fourche
                }
            }
        }

        // ---- 2. la VOIRIE : segments {x0,z0,x1,z1,largeur} memorises pour ne pas
        //         batir dessus ; les chemins ne sont poses qu'apres le blend. ----
        List<int[]> segs = new ArrayList<>();
        // Every pair of consecutive points becomes one floored segment carrying the road width.
        // These segments serve both as the no-build zone and as the list paved at the end.
        for (Road rd : roads) for (int i = 0; i + 1 < rd.pts().size(); i++) {
            double[] p = rd.pts().get(i), q = rd.pts().get(i + 1);
            segs.add(new int[]{(int) Math.floor(p[0]), (int) Math.floor(p[1]),
                    (int) Math.floor(q[0]), (int) Math.floor(q[1]), rd.w()});
        }
        // ---- 3. la PLACE du village : dalle posee AVANT le blend, puis un element
        //         central (puits/fontaine/arbre/etal) ----
        String centre = "aucune place";
        if (square != null) {
            int sx = (int) Math.floor(square[0]), sz = (int) Math.floor(square[1]);
            int py = b.ground(sx, sz);
            // The plaza radius is 3 or 4.
            int R = 3 + r.nextInt(2);
            Lieux.plaza(b, sx, sz, R, py);                    // la dalle, AVANT le blend
            String c = new String[]{"puits", "fontaine", "arbre", "etal"}[r.nextInt(4)];
            switch (c) {
                case "puits" -> Pieces.well(b, sx, sz, py);
                case "fontaine" -> Pieces.fountain(b, sx, sz, py);
                case "arbre" -> Pieces.centerTree(b, sx, sz, py);
                default -> Pieces.stall(b, Bati.Frame.centered(sx, sz, py, 4, 3, Direction.Plane.HORIZONTAL.getRandomDirection(r)));
            }
            centre = "place (" + c + ")";
        }
        // ---- 4. BATIMENTS sur les deux COTES des routes, ISOLES les uns des autres
        //         (aucune maison ne se touche). Leur PORTE donne sur la route : on
        //         memorise porte -> point de route pour tirer le CHEMIN jusqu'au
        //         batiment APRES le blend. ----
        List<String> once = new ArrayList<>(hameau ? List.of("moulin", "mare") : List.of("chapelle", "tour", "moulin"));
        // slots counts the sides that pass the probability test; placed counts those that actually
        // built.
        int placed = 0, slots = 0;
        List<int[]> doors = new ArrayList<>();            // {seuilX, seuilZ, pointRouteX, pointRouteZ}
        for (Road rd : roads) {
            List<double[]> pts = rd.pts();
            // acc starts at 0-4 so buildings on different roads fall out of step. It grows by 2
            // per point, matching the 2-block spacing, and a building comes once it reaches gap; a
            // gap of 12 means roughly every 6 points.
            double acc = r.nextInt(5);
            for (int i = 1; i + 1 < pts.size(); i++) {
                acc += 2;
                double gap = hameau ? 14 + r.nextInt(9) : 10 + r.nextInt(6);    // espace entre maisons (hameau = plus espace)
                if (acc < gap) continue;
                acc = 0;
                double[] p = pts.get(i);
                // The tangent uses the neighbours i-1 and i+1, which is why the loop skips both
                // end points.
                double tx = pts.get(i + 1)[0] - pts.get(i - 1)[0], tz = pts.get(i + 1)[1] - pts.get(i - 1)[1];
                double tl = Math.hypot(tx, tz);
                if (tl < 1e-6) continue;
                tx /= tl; tz /= tl;
                for (int side : (r.nextBoolean() ? new int[]{1, -1} : new int[]{-1, 1})) {
                    // Each side is kept with a probability of 0.9, or 0.6 for a hameau.
                    if (r.nextFloat() > (hameau ? .6f : .9f)) continue;
                    slots++;
                    String t = pick(v, r, once);
                    int[] dim = Lieux.dims(t, r);
                    // The tangent is rotated by 90 degrees, and side picks left or right.
                    double nx = -tz * side, nz = tx * side;          // normale vers le cote choisi
                    // The setback is half the road width, plus 2, plus 0-2, plus half the depth;
                    // width 3 and depth 8 give 7.5 to 9.5 blocks.
                    double setback = rd.w() / 2.0 + 2.0 + r.nextInt(3) + dim[1] / 2.0;
                    int bx = (int) Math.round(p[0] + nx * setback), bz = (int) Math.round(p[1] + nz * setback);
                    Direction face = Forteresses.dirOf(-nx, -nz);    // la porte (devant) donne sur la route
                    Bati.Frame f0 = Bati.Frame.centered(bx, bz, 0, dim[0], dim[1], face);
                    Bati.Rect rr = f0.rect();
                    // The slot is skipped if it overlaps existing work, comes within 1 of a
                    // segment, or fails landOk. A once-type rejected here stays in the list and
                    // can be drawn again.
                    if (b.overlaps(rr, 3) || Lieux.nearSegs(rr, segs, 1) || !Lieux.landOk(b, rr, 6)) continue;
                    int ry = b.ground((int) Math.floor(p[0]), (int) Math.floor(p[1]));   // niveau borne a +-2 de celui de la route
                    // The median ground is clamped to the road level ±2; road 64 with median 70
                    // gives 66.
                    int y0 = Math.max(ry - 2, Math.min(ry + 2, b.median(rr)));
                    Bati.Frame f = f0.atY(y0);
                    int door = Lieux.buildPiece(b, t, f);
                    if (once.contains(t)) once.remove(t);
                    // seuil devant la porte, relie plus tard a la route
                    if (door > Integer.MIN_VALUE && !t.equals("champ") && !t.equals("enclos") && !t.equals("mare")) {
                        // The threshold is the frame cell at (door, -1), paired with the floored
                        // road point the building was measured from.
                        doors.add(new int[]{f.x(door, -1), f.z(door, -1), (int) Math.floor(p[0]), (int) Math.floor(p[1])});
                    }
                    placed++;
                }
            }
        }
        // ---- 5. petits elements au fil des allees (potagers, charrettes, bucher, ruches, enclos) ----
        int extras = 0;
        // Up to 60 tries, stopping at 6 extras for a hameau or 4 otherwise.
        for (int t = 0; t < 60 && extras < (hameau ? 6 : 4); t++) {
            Road rd = roads.get(r.nextInt(roads.size()));
            double[] p = rd.pts().get(r.nextInt(rd.pts().size()));
            String e = hameau ? new String[]{"champ", "enclos", "potager", "ruches", "bucher"}[r.nextInt(5)]
                                    : new String[]{"potager", "bucher", "charrette", "etal", "ruches", "enclos"}[r.nextInt(6)];
            int[] dim = Lieux.dims(e, r);
            double ang = r.nextDouble() * Math.PI * 2, dist = 8 + r.nextInt(14);
            int bx = (int) Math.round(p[0] + Math.cos(ang) * dist), bz = (int) Math.round(p[1] + Math.sin(ang) * dist);
            // Each extra faces back toward the road point it was thrown from, 8 to 21 blocks away.
            Bati.Frame f0 = Bati.Frame.centered(bx, bz, 0, dim[0], dim[1], Forteresses.dirOf(p[0] - bx, p[1] - bz));
            Bati.Rect rr = f0.rect();
            // This is stricter than for buildings: the rectangle is grown by 1 and must stay 2
            // away from every segment.
            if (b.overlaps(rr.grow(1), 2) || Lieux.nearSegs(rr, segs, 2) || !Lieux.landOk(b, rr, 4)) continue;
            Lieux.buildPiece(b, e, f0.atY(b.median(rr)));
            extras++;
        }
        // ---- 6. lanternes le long du tronc (tous les 6 points, en alternant les cotes ; pas sur le hameau rustique) ----
        int lamps = 0;
        if (!hameau) {
            // Posts start at index 4, one every 6 points. Side follows the parity of i/6: i=4
            // gives +1, i=10 gives -1, i=16 gives +1. Each post sits 2.6 blocks off the trunk.
            for (int i = 4; i < trunk.size() - 1; i += 6) {
            double[] p = trunk.get(i);
            double tx = trunk.get(i + 1)[0] - trunk.get(i - 1)[0], tz = trunk.get(i + 1)[1] - trunk.get(i - 1)[1];
            double tl = Math.hypot(tx, tz);
            if (tl < 1e-6) continue;
            int side = (i / 6 % 2 == 0) ? 1 : -1;
            int x = (int) Math.round(p[0] - tz / tl * side * 2.6), z = (int) Math.round(p[1] + tx / tl * side * 2.6);
            Bati.Rect pr = new Bati.Rect(x, z, x, z);
            if (b.overlaps(pr, 1) || Lieux.nearSegs(pr, segs, 0)) continue;
            b.lanternPost(x, z);          // hors emprise, HORS de toute allee
            lamps++;
            }
        }
        // ---- 7. VEGETATION : semer arbres/fleurs, deboiser les abords, raccorder le terrain ----
        int trees = 0;
        // Up to 90 tries for 12 trees in a hameau or 7 otherwise. A 5×5 area must be clear and
        // dry, with grass on top.
        for (int t = 0; t < 90 && trees < (hameau ? 12 : 7); t++) {
            Road rd = roads.get(r.nextInt(roads.size()));
            double[] p = rd.pts().get(r.nextInt(rd.pts().size()));
            double ang = r.nextDouble() * Math.PI * 2, dist = 6 + r.nextInt(16);
            int x = (int) Math.round(p[0] + Math.cos(ang) * dist), z = (int) Math.round(p[1] + Math.sin(ang) * dist);
            Bati.Rect tr = new Bati.Rect(x - 2, z - 2, x + 2, z + 2);
            if (b.overlaps(tr, 2) || Lieux.nearSegs(tr, segs, 1) || b.wet(x, z)) continue;
            if (!b.get(x, b.topSolid(x, z), z).is(Blocks.GRASS_BLOCK)) continue;
            // Case 0 gives spruce and case 1 gives birch, so oak takes the other four cases out of
            // six.
            switch (r.nextInt(6)) {
                case 0 -> b.oak(x, z, Blocks.SPRUCE_LOG, Blocks.SPRUCE_LEAVES);
                case 1 -> b.oak(x, z, Blocks.BIRCH_LOG, Blocks.BIRCH_LEAVES);
                default -> b.oak(x, z, Blocks.OAK_LOG, Blocks.OAK_LEAVES);
            }
            Pieces.flowers(b, x, z, 2);
            trees++;
        }
        // Tree clearing and blending run only after everything is placed, so the blend can take
        // every construction into account.
        b.clearTrees(4);                                  // deboise les abords
        b.blend(8);                                       // raccorde le terrain autour des constructions
        // ---- 8. VOIRIE APRES LE BLEND : routes a leur largeur (3 ou 2), puis un chemin
        //         d'un bloc du seuil de chaque batiment a la route ; enfin decors et fleurs. ----
        for (int[] s : segs) b.path(s[0], s[1], s[2], s[3], s[4]);
        for (int[] d : doors) b.path(d[0], d[1], d[2], d[3], 1);
        // Eighteen scatter tries spread as a Gaussian with a standard deviation of 6 around road
        // points. One in three becomes props, the rest flowers, and any spot within 1 of a road is
        // skipped.
        for (int t = 0; t < 18; t++) {
            Road rd = roads.get(r.nextInt(roads.size()));
            double[] p = rd.pts().get(r.nextInt(rd.pts().size()));
            int x = (int) Math.round(p[0] + r.nextGaussian() * 6), z = (int) Math.round(p[1] + r.nextGaussian() * 6);
            if (Lieux.nearSegs(new Bati.Rect(x, z, x, z), segs, 1)) continue;
            if (r.nextInt(3) == 0) Pieces.props(b, x, z); else Pieces.flowers(b, x, z, 1);
        }
        return "bourg " + v + " (" + main.name + ", " + roads.size() + " routes, " + centre + ") : "
                + placed + "/" + slots + " bâtiments, " + extras + " petits éléments, " + lamps + " lanternes";
    }

    /**
     * There is a 1 in 7 chance to return a unique type while any remain. Otherwise a hameau draws
     * maison 2/7, champ 2/7, and grange, enclos and maison2 at 1/7 each. Other variants draw
     * maison 3/9, maison2 2/9, and the remaining types 1/9 each.
     */
    static String pick(String v, RandomSource r, List<String> once) {
        if (!once.isEmpty() && r.nextInt(7) == 0) return once.get(r.nextInt(once.size()));
        if (v.equals("hameau")) return new String[]{"maison", "maison", "grange", "champ", "champ", "enclos", "maison2"}[r.nextInt(7)];
        return new String[]{"maison", "maison", "maison", "maison2", "maison2", "boutique", "forge", "entrepot", "grange"}[r.nextInt(9)];
    }
}
