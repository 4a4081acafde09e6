/*
 * Builds standalone sites into the writer b (villages, forts, a fenced cemetery with its chapel, a
 * landing stage, or one lone building) and returns a short summary string for each. Every public
 * entry point draws sizes and variants from b.rng, lays pieces out in a local Bati.Frame whose -Z
 * side is the front, and writes blocks through b.set. Ground-preparing helpers (plaza, yard, quay,
 * cemetery) also add footprints to b.cores. Placement tests (landOk, nearSegs, b.overlaps) reject
 * candidate spots before anything is written. Each site then calls b.clearTrees, then b.blend, and
 * lays its paths last. b.style is shared state that each building reads, so it is set before a
 * piece is built and restored afterwards.
 */
package com.dornetor.mod.lieux;

import com.dornetor.mod.FoxBlocks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Les lieux : constructions autonomes (village, fort, cimetière,
 * débarcadère, bâtiment isolé).
 *
 * Tout est construit dans l'écrivain de {@link Bati}, dans le repère local
 * d'un {@link Bati.Frame} : l'axe local -Z est la façade, donc « devant une
 * porte » ou « dans la cour » se donne d'un coup de lx/lz depuis la porte.
 */
public final class Lieux {
    /**
     * Static members only; the class is never instantiated.
     */
    private Lieux() {}

    public static final String[] TYPES = {"village", "fort", "chateau", "palais",
            "cimetiere", "debarcadere", "marais", "batiment", "colline", "lac",
            "forteresse", "bourg"};
    /**
     * Variant names read by village, buildings and extras; any other string falls into the default
     * branches, which give the "simple" mix.
     */
    public static final String[] VILLAGES = {"simple", "ferme", "mine", "port"};
    /**
     * The whitelist that batiment checks. Every entry has a matching case in buildPiece, so a
     * listed name never reaches its IllegalArgumentException.
     */
    public static final String[] BATIMENTS = {"maison", "maison2", "boutique", "tour", "forge", "moulin", "champ",
            "etal", "mine", "puits", "chapelle", "entrepot", "grange", "mare", "enclos", "potager", "bucher", "ruches",
            "charrette", "fontaine", "arbre"};

    // -- Village --------------------------------------------------------

    /**
     * Un village : une placette au point de clic, un cercle de bâtiments
     * autour, façades vers le centre, des ruelles de chaque porte vers la
     * place, un élément central et quelques petits éléments en lisière.
     * Variantes :
     * - {@code simple} : maisons, boutique ou forge, parfois une tour ;
     * - {@code ferme} : maisons, moulin, champs, mare, grange ;
     * - {@code mine} : maisons, forge, mine, feu de camp ou puits au centre ;
     * - {@code port} : maisons, boutique, entrepôt ; et, si l'eau est à moins
     *   de 64 blocs, un quai, un ponton et une ruelle vers la rive.
     */
    public static String village(Bati b, int cx, int cz, String variant) {
        // All randomness in this method comes from b.rng, so the same generator state gives the
        // same village.
        RandomSource r = b.rng;
        // The village style, kept in main so it can be restored after the buildings that switch
        // b.style to another random style.
        Pieces.Style main = Pieces.Style.random(r);
        b.style = main;
        // Plaza radius is 6 or 7. Building rings, streets, lamp posts, benches and decorations are
        // all measured from R0.
        int R0 = 6 + r.nextInt(2); // rayon de la placette
        // Reference height py is the median ground over the 11×11 square around the click. The
        // plaza is built at py, and every building height below is clamped to py ± 3.
        int py = b.median(new Bati.Rect(cx - 5, cz - 5, cx + 5, cz + 5));

        // Port : la rive la plus proche dans les quatre directions.
        Direction toWater = null;
        // shore is the last dry cell before the nearest water; it stays null when no water is
        // found or the variant is not a port, and the dock code below depends on that.
        int[] shore = null;
        // Each horizontal direction is scanned from R0 + 6 out to 64, so water closer than the
        // plaza ring plus a margin is never chosen as the shore.
        if (variant.equals("port")) {
            int best = Integer.MAX_VALUE;
            for (Direction d : Direction.Plane.HORIZONTAL) {
                for (int k = R0 + 6; k <= 64; k++) {
                    int x = cx + d.getStepX() * k, z = cz + d.getStepZ() * k;
                    if (b.wet(x, z)) {
                        // Strict < keeps the first direction found on a tie. Example: water east
                        // at k = 20 and south at k = 20 keeps whichever direction came first in
                        // Plane.HORIZONTAL.
                        if (k < best) {
                            best = k;
                            toWater = d;
                            // One step back from the wet cell: with water east at cx + 20, the
                            // shore cell is cx + 19.
                            shore = new int[]{x - d.getStepX(), z - d.getStepZ()};
                        }
                        // Only the first wet cell per direction counts, even when it is farther
                        // than the best found so far.
                        break;
                    }
                }
            }
        }

        // The plaza is written before any building is placed, and it registers its disc in
        // b.cores.
        plaza(b, cx, cz, R0, py);

        // Bâtiments : mélange par variante, puis placement sur un cercle
        // autour de la place, façade vers le centre, collision refusée.
        List<String> types = new ArrayList<>(buildings(variant, r));
        // Fisher-Yates shuffle. The shuffled order decides which angular slot each building takes
        // on the ring.
        for (int i = types.size() - 1; i > 0; i--) { // Fisher-Yates
            int j = r.nextInt(i + 1);
            String t = types.get(i);
            types.set(i, types.get(j));
            types.set(j, t);
        }
        // A random starting angle, so the ring of slots is rotated differently each time.
        double a0 = r.nextDouble() * Math.PI * 2;
        // waterAngle uses the same atan2(z, x) convention as the slot angles a, so cos(a −
        // waterAngle) measures how much a slot points toward the shore.
        double waterAngle = toWater == null ? 0 : Math.atan2(toWater.getStepZ(), toWater.getStepX());
        // Street segments are collected here and only drawn at the end, because nearSegs and
        // decorate test against them first.
        List<int[]> segs = new ArrayList<>(); // ruelles : {x0,z0,x1,z1,largeur}
        // The port allows a ground range of 14 under a footprint, other variants 7, because shores
        // tend to be rougher. placedN counts buildings that were actually placed.
        int placedN = 0, maxSlope = variant.equals("port") ? 14 : 7;
        for (int i = 0; i < types.size(); i++) {
            String t = types.get(i);
            // One building in four gets its own random style; b.style is set back to main after
            // the loop.
            b.style = r.nextInt(4) == 0 ? Pieces.Style.random(r) : main; // parfois un autre style
            // dims is called again for each building, so the same type can get a different size
            // each time.
            int[] dim = dims(t, r);
            for (int tries = 0; tries < 30; tries++) {
                // Slots are evenly spaced: 6 buildings sit 60° apart. The first try uses the exact
                // slot, and later tries add up to ±0.65 rad of jitter.
                double a = a0 + (Math.PI * 2 * i) / types.size() + (tries == 0 ? 0 : (r.nextDouble() - 0.5) * 1.3);
                // A slot within about 57° of the water direction is skipped (cos > 0.55), which
                // keeps the quay side open. The skip still uses up one of the 30 tries.
                if (toWater != null && Math.cos(a - waterAngle) > 0.55) continue;
                // Example: R0 = 6, a 9×7 piece, nextInt(3) = 1, tries = 0 gives 6 + 4 + 4.5 + 1 =
                // 15.5. Each further try pushes the spot out by another third of a block.
                double dist = R0 + 4 + Math.max(dim[0], dim[1]) / 2.0 + r.nextInt(3) + tries / 3.0;
                int bx = cx + (int) Math.round(Math.cos(a) * dist), bz = cz + (int) Math.round(Math.sin(a) * dist);
                // The front of the frame points at the plaza centre, so the door, the yard and the
                // street all face inward.
                Direction face = toward(bx, bz, cx, cz);
                // A frame at y 0 is only used for footprint tests; its real height is set after
                // the tests pass.
                Bati.Frame f0 = Bati.Frame.centered(bx, bz, 0, dim[0], dim[1], face);
                Bati.Rect rr = f0.rect();
                // La cour devant la porte (4 de profond) doit aussi être libre.
                int c = dim[0] / 2;
                // The yard test covers local columns c − 3 to c + 3 and rows −1 to −4 in front of
                // the centre column, which is 7 wide and 4 deep.
                Bati.Rect yard = Bati.Rect.of(f0.x(c - 3, -1), f0.z(c - 3, -1), f0.x(c + 3, -4), f0.z(c + 3, -4));
                // A field gets one extra block of margin. Building and yard use padding 3 and 1 in
                // b.overlaps, and the footprint must pass landOk with this variant's slope limit.
                if (b.overlaps(rr.grow(t.equals("champ") ? 1 : 0), 3) || b.overlaps(yard, 1)
                        || !landOk(b, rr, maxSlope)) continue;
                // Clamp to py ± 3. Example: py = 64 and a footprint median of 70 gives y0 = 67, so
                // the building sits 3 above the plaza.
                int y0 = Math.max(py - 3, Math.min(py + 3, b.median(rr)));
                Bati.Frame f = f0.atY(y0);
                // door is the local column of the door, or Integer.MIN_VALUE for a piece with no
                // door; a doorless piece gets no yard and no street.
                int door = buildPiece(b, t, f);
                if (door > Integer.MIN_VALUE) {
                    // The street starts one row in front of the door, or two rows for a field.
                    int dz = t.equals("champ") ? -2 : -1;
                    // Fields, ponds and pens get no dirt-and-grass yard.
                    if (!t.equals("champ") && !t.equals("mare") && !t.equals("enclos")) yard(b, f, door, 3);
                    int dxw = f.x(door, dz), dzw = f.z(door, dz);
                    // The street runs along the radial line through the door to the plaza rim.
                    // Example: a door at (cx + 15, cz) gives ad = 0, so the street ends at (cx +
                    // R0, cz).
                    double ad = Math.atan2(dzw - cz, dxw - cx); // rue de la porte vers le bord de la place
                    segs.add(new int[]{dxw, dzw,
                            cx + (int) Math.round(Math.cos(ad) * R0), cz + (int) Math.round(Math.sin(ad) * R0), 2});
                }
                // Counted once the tests pass, whether or not the piece has a door. The break ends
                // the tries for this building; if all 30 tries fail, the building is dropped and
                // not counted.
                placedN++;
                break;
            }
        }
        // Restores the main style for the centrepiece and the extras.
        b.style = main;

        // Centre de placette selon la variante.
        String centre = switch (variant) {
            case "ferme" -> r.nextBoolean() ? "puits" : "arbre";
            case "mine" -> r.nextInt(3) > 0 ? "feu" : "puits";
            case "port" -> new String[]{"fontaine", "puits", "etal"}[r.nextInt(3)];
            default -> new String[]{"puits", "fontaine", "etal", "arbre"}[r.nextInt(4)];
        };
        switch (centre) {
            case "puits" -> Pieces.well(b, cx, cz, py);
            case "fontaine" -> Pieces.fountain(b, cx, cz, py);
            case "arbre" -> Pieces.centerTree(b, cx, cz, py);
            case "feu" -> Pieces.campfire(b, cx, cz, py);
            // The default case handles "etal": a 4×3 stall centred on the plaza, facing a random
            // horizontal direction.
            default -> Pieces.stall(b, Bati.Frame.centered(cx, cz, py, 4, 3, Direction.Plane.HORIZONTAL.getRandomDirection(r)));
        }

        // Port : quai, ponton, ruelle vers la rive.
        boolean dock = false;
        // Only a port that found a shore gets a quay (half-width 7, 3 rows deep) and a 22-long
        // dock. Pieces.dock returns whether the dock was built, and the summary reports that
        // result.
        if (shore != null) {
            quay(b, shore[0], shore[1], toWater, 7, 3);
            dock = Pieces.dock(b, shore[0], shore[1], toWater, 22);
            // A 3-wide street from the plaza rim on the water side to 3 blocks inland of the
            // shore, which ends just behind the 3-row quay.
            segs.add(new int[]{cx + toWater.getStepX() * R0, cz + toWater.getStepZ() * R0,
                    shore[0] - toWater.getStepX() * 3, shore[1] - toWater.getStepZ() * 3, 3});
        }

        // Petits éléments en lisière.
        int extrasN = 0;
        // Small pieces use a random angle and up to 40 tries. They avoid a wider water cone than
        // the buildings (cos > 0.7, about 45°) and can sit 0 to 13 blocks farther out.
        for (String e : extras(variant, r)) {
            int[] dim = dims(e, r);
            for (int tries = 0; tries < 40; tries++) {
                double a = r.nextDouble() * Math.PI * 2;
                if (toWater != null && Math.cos(a - waterAngle) > 0.7) continue;
                double dist = R0 + 4 + Math.max(dim[0], dim[1]) / 2.0 + r.nextInt(14);
                int bx = cx + (int) Math.round(Math.cos(a) * dist), bz = cz + (int) Math.round(Math.sin(a) * dist);
                Bati.Frame f0 = Bati.Frame.centered(bx, bz, 0, dim[0], dim[1], toward(bx, bz, cx, cz));
                Bati.Rect rr = f0.rect();
                // Extras need one block of margin with padding 2, must stay at least 2 blocks from
                // every street, and allow only a ground range of 4.
                if (b.overlaps(rr.grow(1), 2) || nearSegs(rr, segs, 2) || !landOk(b, rr, 4)) continue;
                int y0 = Math.max(py - 3, Math.min(py + 3, b.median(rr)));
                // The door value is ignored, so extras get no yard or street even when buildPiece
                // returns a column.
                buildPiece(b, e, f0.atY(y0));
                extrasN++;
                break;
            }
        }

        // Order matters: trees are cleared and terrain blended before paths are laid, and decorate
        // runs last so its ground and free-cell checks see the final surface.
        b.clearTrees(4);
        b.blend(8);
        for (int[] s : segs) b.path(s[0], s[1], s[2], s[3], s[4]);
        decorate(b, cx, cz, R0, py, segs);
        // The summary counts placed buildings against those requested. A port also reports whether
        // the dock was built.
        return "village " + variant + " (" + main.name + ", centre : " + centre + ") : " + placedN + "/" + types.size()
                + " bâtiments, " + extrasN + " petits éléments"
                + (variant.equals("port") ? (dock ? ", ponton" : ", pas de ponton (eau trop loin)") : "");
    }

    /**
     * Per-variant building list; duplicates are intended and size varies by chance. Sizes: ferme
     * 6–7, mine 5–6, port 4–6, default 5–6.
     */
    static List<String> buildings(String variant, RandomSource r) {
        List<String> l = new ArrayList<>();
        switch (variant) {
            case "ferme" -> {
                l.addAll(List.of("maison", "maison2", "moulin", "champ", "mare"));
                l.add(r.nextBoolean() ? "grange" : "maison");
                if (r.nextBoolean()) l.add("champ");
            }
            case "mine" -> {
                l.addAll(List.of("maison", "maison2", "forge", "mine"));
                l.add(r.nextBoolean() ? "tour" : "maison");
                if (r.nextBoolean()) l.add(r.nextBoolean() ? "maison" : "boutique");
            }
            case "port" -> {
                l.addAll(List.of("maison", "maison2", "boutique"));
                l.add(r.nextBoolean() ? "entrepot" : "maison");
                if (r.nextBoolean()) l.add("tour");
                if (r.nextBoolean()) l.add("maison");
            }
            default -> {
                l.addAll(List.of("maison", "maison", "maison2"));
                l.add(r.nextBoolean() ? "boutique" : "forge");
                if (r.nextBoolean()) l.add("tour");
                l.add(r.nextBoolean() ? "maison2" : "maison");
            }
        }
        return l;
    }

    /**
     * Small edge pieces: the variant pool is shuffled, then its first n entries are kept.
     */
    static List<String> extras(String variant, RandomSource r) {
        List<String> pool = new ArrayList<>(switch (variant) {
            case "ferme" -> List.of("enclos", "enclos", "potager", "ruches", "bucher", "charrette");
            case "mine" -> List.of("charrette", "bucher", "etal", "potager", "charrette");
            case "port" -> List.of("etal", "charrette", "bucher", "potager");
            default -> List.of("etal", "potager", "bucher", "ruches", "charrette", "enclos");
        });
        for (int i = pool.size() - 1; i > 0; i--) { // Fisher-Yates
            int j = r.nextInt(i + 1);
            String t = pool.get(i);
            pool.set(i, pool.get(j));
            pool.set(j, t);
        }
        // ferme keeps 3 or 4, the others 2 or 3, never more than the pool holds. A duplicated
        // entry such as "enclos" can come out twice.
        int n = Math.min(pool.size(), (variant.equals("ferme") ? 3 : 2) + r.nextInt(2));
        // Returns a subList view of the shuffled list rather than a new list.
        return pool.subList(0, n);
    }

    /** {largeur(x), profondeur(z)} locales par type de pièce. */
    static int[] dims(String t, RandomSource r) {
        // Widths are mostly odd, so w / 2 is the exact centre column used as the door. Example:
        // maison is 7, 9 or 11 wide and 7–9 deep. Any name not listed gets 7×6.
        return switch (t) {
            case "maison" -> new int[]{7 + 2 * r.nextInt(3), 7 + r.nextInt(3)};
            case "maison2" -> new int[]{7 + 2 * r.nextInt(2), 8 + r.nextInt(2)};
            case "boutique" -> new int[]{9, 6 + r.nextInt(2)};
            case "tour", "moulin" -> new int[]{5, 5};
            case "forge" -> new int[]{7, 6};
            case "champ" -> new int[]{9 + 2 * r.nextInt(2), 7};
            case "etal" -> new int[]{4, 3};
            case "mine" -> new int[]{9, 9};
            case "mare" -> new int[]{11 + 2 * r.nextInt(2), 9};
            case "grange" -> new int[]{9, 11};
            case "enclos" -> new int[]{9 + 2 * r.nextInt(2), 7};
            case "potager" -> new int[]{7, 6};
            case "bucher" -> new int[]{4, 3};
            case "ruches" -> new int[]{5, 3};
            case "charrette" -> new int[]{2, 4};
            case "entrepot" -> new int[]{11, 7};
            case "chapelle" -> new int[]{7, 9};
            case "puits" -> new int[]{3, 3};
            case "fontaine", "arbre" -> new int[]{7, 7};
            default -> new int[]{7, 6};
        };
    }

    /**
     * Construit une pièce par son nom dans le repère {@code f}. Retourne la
     * colonne locale de la porte, ou {@code Integer.MIN_VALUE} pour un
     * élément sans porte.
     */
    static int buildPiece(Bati b, String t, Bati.Frame f) {
        // Each case seats the frame when it needs to (the second argument varies by piece), calls
        // the matching Pieces builder, and returns the door column that village and batiment use
        // for the yard and the street.
        int w = f.w;
        switch (t) {
            // The cottage builders return their own door column.
            case "maison" -> { b.seat(f, 12); return Pieces.cottage(b, f, 1); }
            case "maison2" -> { b.seat(f, 14); return Pieces.cottage(b, f, 2); }
            case "boutique" -> { b.seat(f, 12); return Pieces.shop(b, f); }
            // Tower and windmill are 5 wide, so column 2 is their centre.
            case "tour" -> { b.seat(f, 16); Pieces.watchTower(b, f); return 2; }
            case "forge" -> { b.seat(f, 10); Pieces.forge(b, f); return w / 2; }
            case "moulin" -> { b.seat(f, 16); Pieces.windmill(b, f); return 2; }
            // Fields, ponds, pens, gardens, woodpiles and hives are built without a seat call.
            case "champ" -> { Pieces.field(b, f); return w / 2; }
            case "etal" -> { b.seat(f, 5); Pieces.stall(b, f); return Integer.MIN_VALUE; }
            case "mine" -> { b.seat(f, 4); Pieces.mine(b, f); return w / 2; }
            // The well is seated on its footprint grown by one block at the frame's height, then
            // drawn at the rectangle's centre; its "door" is column 1, the middle of a 3-wide
            // footprint.
            case "puits" -> { b.seat(f.rect().grow(1), f.y0, 6); Pieces.well(b, f.rect().cx(), f.rect().cz(), f.y0); return 1; }
            // Column 3 matches the door chapel places at local x 3.
            case "chapelle" -> { chapel(b, f); return 3; }
            case "entrepot" -> { b.seat(f, 12); Pieces.warehouse(b, f); return w / 2; }
            case "grange" -> { b.seat(f, 14); Pieces.barn(b, f); return w / 2; }
            case "mare" -> { Pieces.pond(b, f); return w / 2; }
            case "enclos" -> { Pieces.pen(b, f); return w / 2; }
            case "potager" -> { Pieces.garden(b, f); return Integer.MIN_VALUE; }
            case "bucher" -> { Pieces.woodpile(b, f); return Integer.MIN_VALUE; }
            case "ruches" -> { Pieces.beehives(b, f); return Integer.MIN_VALUE; }
            case "charrette" -> {
                // The cart gets a grass pad one column wider on the low-x side, 4×4, before the
                // cart itself is built.
                Pieces.level(b, f.sub(-1, 0, 4, 4), () -> Bati.st(Blocks.GRASS_BLOCK));
                Pieces.cart(b, f);
                return Integer.MIN_VALUE;
            }
            // The fountain and tree are drawn at the frame's centre on paving laid over the
            // footprint; they have no door.
            case "fontaine" -> { Pieces.level(b, f, () -> b.paving()); Pieces.fountain(b, f.rect().cx(), f.rect().cz(), f.y0); return Integer.MIN_VALUE; }
            case "arbre" -> { Pieces.level(b, f, () -> b.paving()); Pieces.centerTree(b, f.rect().cx(), f.rect().cz(), f.y0); return Integer.MIN_VALUE; }
            // Unknown names throw, so callers must pass only names that have a case here.
            default -> throw new IllegalArgumentException("pièce inconnue : " + t);
        }
    }

    /**
     * Cour devant la porte : 5 de large, {@code depth} de profond, terre et
     * herbe, dégagée au-dessus ; les blocs déjà écrits restent.
     */
    static void yard(Bati b, Bati.Frame f, int door, int depth) {
        // Columns door − 2 to door + 2 make the 5-wide strip. Example: door 4 gives columns 2–6,
        // and depth 3 gives rows −1 to −3.
        for (int lx = door - 2; lx <= door + 2; lx++) {
            for (int lz = -1; lz >= -depth; lz--) {
                int x = f.x(lx, lz), z = f.z(lx, lz), g = b.ground(x, z);
                // Dirt fills from below the ground (or from y0 − 2 if the ground is higher) up to
                // y0 − 2. This raises low ground to the yard level. Blocks the building already
                // wrote are kept.
                for (int y = Math.min(g - 1, f.y0 - 2); y <= f.y0 - 2; y++)
                    if (!b.written(x, y, z)) b.set(x, y, z, Bati.st(Blocks.DIRT));
                // Grass at y0 − 1 puts the yard surface level with the building's floor row.
                if (!b.written(x, f.y0 - 1, z)) b.set(x, f.y0 - 1, z, Bati.st(Blocks.GRASS_BLOCK));
                // Air is cleared from y0 up to 3 above the higher of ground and y0, which cuts a
                // rising slope down to the yard.
                for (int y = f.y0; y <= Math.max(g, f.y0) + 3; y++)
                    if (!b.written(x, y, z)) b.set(x, y, z, Bati.st(Blocks.AIR));
            }
        }
        // The yard rectangle is registered in b.cores at y0.
        b.cores.add(Bati.Core.rect(Bati.Rect.of(f.x(door - 2, -1), f.z(door - 2, -1),
                f.x(door + 2, -depth), f.z(door + 2, -depth)), f.y0));
    }

    /** Un rectangle tombe-t-il (à {@code pad} près) sur une ruelle ? */
    static boolean nearSegs(Bati.Rect r, List<int[]> segs, int pad) {
        // Each segment is sampled at n + 1 points, where n is the larger of |dx| and |dz|.
        // Example: (0,0)–(4,2) gives n = 4 and the points (0,0), (1,1), (2,1), (3,2), (4,2). A
        // zero-length segment is one point. The width s[4] is not used; only pad widens the test.
        Bati.Rect g = r.grow(pad);
        for (int[] s : segs) {
            int n = Math.max(Math.abs(s[2] - s[0]), Math.abs(s[3] - s[1]));
            for (int i = 0; i <= n; i++) {
                double t = n == 0 ? 0 : i / (double) n;
                int x = (int) Math.round(s[0] + (s[2] - s[0]) * t), z = (int) Math.round(s[1] + (s[3] - s[1]) * t);
                if (g.contains(x, z)) return true;
            }
        }
        return false;
    }

    // -- Gestes partagés -------------------------------------------------

    /**
     * La zone constructible la plus plane autour de (x, z) dans {radius} :
     * balaie une grille, juge la pente et l'eau sur le carré {size}×{size},
     * prend le score pente + distance au point. Retourne {x, z, pente}.
     */
    public static int[] findFlat(Bati b, int x, int z, int radius, int size) {
        // Returns null when every grid candidate is rejected for water.
        int[] best = null;
        double bs = Double.MAX_VALUE;
        // Candidate centres lie on a 4-block grid across the square of half-width radius around
        // (x, z).
        for (int cz = z - radius; cz <= z + radius; cz += 4) {
            for (int cx = x - radius; cx <= x + radius; cx += 4) {
                List<Integer> hs = new ArrayList<>();
                boolean ok = true;
                // The footprint is sampled every 3 blocks. With size 12, dx and dz each take −6,
                // −3, 0, 3, 6, which gives 25 samples. The first wet sample rejects the candidate.
                for (int dz = -size / 2; dz <= size / 2 && ok; dz += 3) {
                    for (int dx = -size / 2; dx <= size / 2; dx += 3) {
                        if (b.wet(cx + dx, cz + dz)) {
                            ok = false;
                            break;
                        }
                        hs.add(b.ground(cx + dx, cz + dz));
                    }
                }
                // Et les huit directions à size/2+6 : évite les rives.
                int ring = size / 2 + 6;
                for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}})
                    if (ok && b.wet(cx + d[0] * ring, cz + d[1] * ring)) ok = false;
                if (!ok) continue;
                hs.sort(Integer::compare);
                // Slope adds the full range to the spread between roughly the 10th and 90th
                // percentiles. With 25 samples those are indices 2 and 22, so one spike still
                // counts, but the spread weighs the general roughness.
                int slope = hs.get(hs.size() - 1) - hs.get(0)
                        + (hs.get(hs.size() * 9 / 10) - hs.get(hs.size() / 10)); // plus l'écart entre les percentiles 10 et 90
                // Distance costs 1/40 per block, so a spot 40 blocks farther must be one block
                // flatter to win.
                double score = slope + Math.hypot(cx - x, cz - z) / 40.0;
                if (score < bs) {
                    bs = score;
                    best = new int[]{cx, cz, slope};
                }
            }
        }
        return best;
    }

    /**
     * Le bord d'eau le plus proche de (x, z) dans les huit directions (par pas
     * de 2, jusqu'à {@code max}) : {x, z, dx, dz} de la case deux blocs avant
     * l'eau et la direction vers l'eau ; ou null.
     */
    public static int[] nearestShore(Bati b, int x, int z, int max) {
        // Returns null when no direction meets water within max.
        int[] best = null;
        int bk = Integer.MAX_VALUE;
        for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}}) {
            // Steps of 2 from 2 up to max. A diagonal step moves √2 blocks per unit of k, but
            // candidates are compared on k, not on true distance.
            for (int k = 2; k <= max; k += 2) {
                int px = x + d[0] * k, pz = z + d[1] * k;
                if (!b.wet(px, pz)) continue; // terre, on avance
                if (k < bk) {
                    bk = k;
                    // The returned cell is two steps back along d, which is (−2, −2) on a
                    // diagonal, together with the unit direction toward the water.
                    best = new int[]{px - d[0] * 2, pz - d[1] * 2, d[0], d[1]};
                }
                break; // premier bloc d'eau dans cette direction
            }
        }
        return best;
    }

    static Direction toward(int x, int z, int tx, int tz) {
        // The dominant axis decides the result. Example: from (10, 3) toward (0, 0), dx = −10 and
        // dz = −3, so the result is WEST. Ties |dx| = |dz| go to the Z axis, and dx = dz = 0 gives
        // NORTH.
        int dx = tx - x, dz = tz - z;
        return Math.abs(dx) > Math.abs(dz) ? (dx > 0 ? Direction.EAST : Direction.WEST)
                : (dz > 0 ? Direction.SOUTH : Direction.NORTH);
    }

    /** Le rectangle tient-il sur terre sèche à pente tolérable ? */
    static boolean landOk(Bati b, Bati.Rect r, int maxSlope) {
        // Every cell of the rectangle, edges included, is checked. The first wet cell returns
        // false; otherwise the result depends on the range of ground heights. Example: heights 63
        // to 70 give 7, which passes with maxSlope 7 but fails with 4.
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
        for (int x = r.x0(); x <= r.x1(); x++) {
            for (int z = r.z0(); z <= r.z1(); z++) {
                if (b.wet(x, z)) return false;
                int g = b.ground(x, z);
                lo = Math.min(lo, g);
                hi = Math.max(hi, g);
            }
        }
        return hi - lo <= maxSlope;
    }

    /** Placette ronde de rayon R : terre dessous, dallage mêlé selon le bruit, herbe en bordure, dégagée au-dessus. */
    static void plaza(Bati b, int cx, int cz, int R, int py) {
        // Draws from the same b.rng as the caller, so the plaza's randomness shifts every later
        // choice in the village.
        RandomSource r = b.rng;
        for (int x = cx - R; x <= cx + R; x++) {
            for (int z = cz - R; z <= cz + R; z++) {
                double d = Math.hypot(x - cx, z - cz);
                // The disc includes cells up to R + 0.5 from the centre, which rounds the rim.
                if (d > R + 0.5) continue;
                int g = b.ground(x, z);
                // Dirt fills from below the ground up to py − 2, so the paving at py − 1 is never
                // left hanging over a dip.
                for (int y = Math.min(g - 1, py - 2); y <= py - 2; y++)
                    b.set(x, y, z, Bati.st(Blocks.DIRT)); // couche de calage sous la dalle
                // Smooth noise on a 2.7-block scale plus ±0.175 random jitter makes patches with
                // ragged borders.
                double n = b.noiseAt(x / 2.7, z / 2.7) + (r.nextDouble() - 0.5) * 0.35;
                BlockState s;
                // Outer rim (d > R − 0.8): grass one time in three. Next band inward, or noise <
                // −0.1: mud or gravel. Noise > 0.3 gives stone bricks, above −0.1 cobble, above
                // −0.45 andesite or mud, and anything lower gravel.
                if (d > R - 0.8 && r.nextInt(3) == 0) s = Bati.st(Blocks.GRASS_BLOCK);
                else if (d > R - 1.8 && n < -0.1) s = r.nextBoolean() ? Bati.st(Blocks.PACKED_MUD) : Bati.st(Blocks.GRAVEL);
                else if (n > 0.3) s = r.nextInt(4) == 0 ? Bati.st(Blocks.MOSSY_STONE_BRICKS)
                        : r.nextInt(6) == 0 ? Bati.st(Blocks.CRACKED_STONE_BRICKS) : Bati.st(Blocks.STONE_BRICKS);
                else if (n > -0.1) s = r.nextInt(3) == 0 ? Bati.st(Blocks.MOSSY_COBBLESTONE) : Bati.st(Blocks.COBBLESTONE);
                else if (n > -0.45) s = r.nextInt(3) == 0 ? Bati.st(Blocks.ANDESITE) : Bati.st(Blocks.PACKED_MUD);
                else s = Bati.st(Blocks.GRAVEL);
                b.set(x, py - 1, z, s);
                // Clears three blocks above the higher of ground and plaza, so a hill inside the
                // disc is cut down.
                for (int y = py; y <= Math.max(g, py) + 3; y++) b.set(x, y, z, Bati.st(Blocks.AIR));
            }
        }
        // The disc is registered with the same R + 0.5 radius used for paving.
        b.cores.add(Bati.Core.disc(cx, cz, R + 0.5, py));
    }

    /** Lampadaires, bancs, arbres et fleurs autour de la place, ruelles jamais bouchées. */
    static void decorate(Bati b, int cx, int cz, int R0, int py, List<int[]> segs) {
        RandomSource r = b.rng;
        // One random angular offset is shared by all six lamp posts, so they stay 60° apart.
        double off = r.nextDouble();
        for (int k = 0; k < 6; k++) { // lampadaires autour de la place
            double a = k * Math.PI / 3 + off;
            // Lamp posts stand 1.5 outside the plaza radius, on the grass just past the rim. A
            // post within one block of a street is skipped, so streets stay open.
            int x = cx + (int) Math.round(Math.cos(a) * (R0 + 1.5));
            int z = cz + (int) Math.round(Math.sin(a) * (R0 + 1.5));
            if (!nearSegs(new Bati.Rect(x, z, x, z), segs, 1)) b.lanternPost(x, z);
        }
        for (int k = 0; k < 3; k++) { // bancs de marches en bordure de place
            double a = r.nextDouble() * Math.PI * 2;
            // Benches sit 0.6 inside the rim. Each has two stairs side by side, running clockwise
            // from the radial, with the step facing outward.
            int x = cx + (int) Math.round(Math.cos(a) * (R0 - 0.6));
            int z = cz + (int) Math.round(Math.sin(a) * (R0 - 0.6));
            if (nearSegs(new Bati.Rect(x, z, x, z), segs, 1) || !b.free(x, py, z)) continue;
            Direction out = toward(cx, cz, x, z);
            Direction along = out.getClockWise();
            for (int s = 0; s <= 1; s++) {
                int bx = x + along.getStepX() * s, bz = z + along.getStepZ() * s;
                // The second stair is only placed if its cell is free and still within R0 of the
                // centre, so a bench never hangs off the disc.
                if (b.free(bx, py, bz) && Math.hypot(bx - cx, bz - cz) <= R0)
                    b.set(bx, py, bz, Bati.stairs(Blocks.SPRUCE_STAIRS, out, false));
            }
        }

        int trees = 0;
        // Up to 60 attempts to place 6 trees, 10 to 23 blocks beyond the plaza radius.
        for (int t = 0; t < 60 && trees < 6; t++) {
            double a = r.nextDouble() * Math.PI * 2, d = R0 + 10 + r.nextInt(14);
            int x = cx + (int) Math.round(Math.cos(a) * d), z = cz + (int) Math.round(Math.sin(a) * d);
            Bati.Rect tr = new Bati.Rect(x - 2, z - 2, x + 2, z + 2);
            // A tree needs its 5×5 patch clear of b.overlaps at padding 3, at least one block from
            // any street, dry, with grass as the top solid block.
            if (b.overlaps(tr, 3) || nearSegs(tr, segs, 1) || b.wet(x, z)
                    || !b.get(x, b.topSolid(x, z), z).is(Blocks.GRASS_BLOCK)) continue;
            // Spruce and birch are 1/5 each, oak 3/5, all drawn by b.oak.
            switch (r.nextInt(5)) {
                case 0 -> b.oak(x, z, Blocks.SPRUCE_LOG, Blocks.SPRUCE_LEAVES);
                case 1 -> b.oak(x, z, Blocks.BIRCH_LOG, Blocks.BIRCH_LEAVES);
                default -> b.oak(x, z, Blocks.OAK_LOG, Blocks.OAK_LEAVES);
            }
            Pieces.flowers(b, x, z, 2);
            trees++;
        }
        // 14 tries, each at 2 to 15 beyond the rim: one in three becomes props, the rest flowers.
        // Street cells are skipped.
        for (int t = 0; t < 14; t++) { // fleurs ou accessoires en lisière
            double a = r.nextDouble() * Math.PI * 2, d = R0 + 2 + r.nextInt(14);
            int x = cx + (int) Math.round(Math.cos(a) * d), z = cz + (int) Math.round(Math.sin(a) * d);
            if (nearSegs(new Bati.Rect(x, z, x, z), segs, 1)) continue;
            if (r.nextInt(3) == 0) Pieces.props(b, x, z);
            else Pieces.flowers(b, x, z, 1);
        }
    }

    /**
     * Quai de pierre le long de la rive : depuis (sx, sz), {@code depth}
     * rangées vers la terre et {@code half} de part et d'autre, bords
     * dentelés, dessus à qy-1, dégagé au-dessus ; deux piliers à lanterne.
     * Retourne qy.
     */
    static int quay(Bati b, int sx, int sz, Direction toWater, int half, int depth) {
        // side is the direction along the shore, so s sweeps the quay's width while k moves
        // inland.
        Direction side = toWater.getClockWise();
        // The quay top is at qy − 1, where qy is the higher of the shore ground and the water top
        // one step out, so the deck never sits below the water.
        int qy = Math.max(b.ground(sx, sz), b.waterTop(sx + toWater.getStepX(), sz + toWater.getStepZ()));
        List<int[]> cells = new ArrayList<>();
        // Example: half 7 and depth 3 give a 15-wide, 3-deep grid. Row k = 0 is the shore cell's
        // row, and rows 1 and 2 run inland.
        for (int k = 0; k < depth; k++) {
            for (int s = -half; s <= half; s++) {
                int x = sx - toWater.getStepX() * k + side.getStepX() * s;
                int z = sz - toWater.getStepZ() * k + side.getStepZ() * s;
                // Wet cells are left alone, so the quay follows the actual waterline.
                if (b.wet(x, z)) continue;
                // Each cell of the two outermost columns has a 1 in 2 chance of being dropped.
                if (Math.abs(s) == half && b.rng.nextBoolean()) continue; // bord dentelé
                int g = b.ground(x, z);
                // b.rough fills from below the ground up to qy − 2 under every deck cell.
                for (int y = Math.min(g - 1, qy - 2); y <= qy - 2; y++)
                    b.set(x, y, z, b.rough());
                // The waterside row is all stone bricks or mossy stone bricks. Inland rows mix
                // five materials, with stone bricks at 2/6.
                BlockState top = k == 0
                        ? (b.rng.nextBoolean() ? Bati.st(Blocks.MOSSY_STONE_BRICKS) : Bati.st(Blocks.STONE_BRICKS))
                        : switch (b.rng.nextInt(6)) {
                            case 0, 1 -> Bati.st(Blocks.STONE_BRICKS);
                            case 2 -> Bati.st(Blocks.MOSSY_STONE_BRICKS);
                            case 3 -> Bati.st(Blocks.COBBLESTONE);
                            case 4 -> Bati.st(Blocks.MOSSY_COBBLESTONE);
                            default -> Bati.st(Blocks.ANDESITE);
                        };
                b.set(x, qy - 1, z, top);
                // Clears the space above without overwriting blocks already written.
                for (int y = qy; y <= Math.max(g, qy) + 3; y++)
                    if (!b.written(x, y, z)) b.set(x, y, z, Bati.st(Blocks.AIR));
                cells.add(new int[]{x, z});
            }
        }
        // The registered footprint is the bounding box of the cells actually paved, so it stays
        // correct when edges were dropped. If every cell was wet, nothing is registered.
        if (!cells.isEmpty()) { // emprise du quai
            int x0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
            for (int[] c : cells) {
                x0 = Math.min(x0, c[0]);
                z0 = Math.min(z0, c[1]);
                x1 = Math.max(x1, c[0]);
                z1 = Math.max(z1, c[1]);
            }
            b.cores.add(Bati.Core.rect(new Bati.Rect(x0, z0, x1, z1), qy));
        }
        // The posts stand at ±(half − 1) on the waterside row, which is never a jagged-edge
        // column, so they rest on paving unless that cell is wet.
        for (int s : new int[]{-half + 1, half - 1}) { // piliers à lanterne
            int x = sx + side.getStepX() * s, z = sz + side.getStepZ() * s;
            if (b.wet(x, z)) continue;
            b.set(x, qy, z, Bati.st(Blocks.SPRUCE_FENCE));
            b.set(x, qy + 1, z, Bati.st(Blocks.SPRUCE_FENCE));
            b.set(x, qy + 2, z, Bati.st(Blocks.LANTERN));
        }
        // The dock is built level with this height.
        return qy;
    }

    /**
     * Un fort : enceinte rectangulaire crénelée avec chemin de ronde, porte à
     * herse au milieu de la façade (-Z), tours d'angle et donjon, logis, puits
     * ou feu de camp, réserves ; escalier devant la porte si le terrain
     * descend, étal hors les murs s'il tient de niveau.
     *
     * {@code grand} : enceinte plus grande et plus haute, tours plus hautes,
     * donjon plus large, logis et forge dans la cour.
     */
    public static String fort(Bati b, int cx, int cz, Direction face) {
        // Standard fort: calls the full version with grand false.
        return fort(b, cx, cz, face, false);
    }

    public static String fort(Bati b, int cx, int cz, Direction face, boolean grand) {
        RandomSource r = b.rng;
        // Widths are always odd, so W / 2 is the exact gate column. Small forts are 23, 25 or 27
        // wide and 21 or 23 deep; grand forts are 33–37 by 31–35.
        int W = grand ? 33 + 2 * r.nextInt(3) : 23 + 2 * r.nextInt(3), D = grand ? 31 + 2 * r.nextInt(3) : 21 + 2 * r.nextInt(2);
        int wt = grand ? 7 : 5; // hauteur du mur
        // The wall walk is one block below the wall top.
        int walk = wt - 1;      // chemin de ronde
        Bati.Frame f0 = Bati.Frame.centered(cx, cz, 0, W, D, face);
        // The fort sits at the 40th-percentile ground height of its footprint, below the median,
        // so on a slope more of it is dug in than raised.
        int y0 = b.percentile(f0.rect(), 0.4);
        Bati.Frame f = f0.atY(y0);
        b.seat(f, grand ? 22 : 16);
        // One coin flip sets the roof material for every tower and is named in the summary.
        boolean woodRoofs = r.nextBoolean();

        // Cour : herbe, mousse ou pavage selon le bruit, quelques herbes.
        for (int lx = 1; lx < W - 1; lx++)
            for (int lz = 1; lz < D - 1; lz++) {
                // Noise sampled at 3× the world coordinates gives a fine patchwork: grass above
                // 0.45, moss above 0.25, paving otherwise. Short grass grows one time in three
                // above 0.6.
                double n = b.noise(f.x(lx, lz) * 3, f.z(lx, lz) * 3);
                b.set(f, lx, -1, lz, n > 0.45 ? Bati.st(Blocks.GRASS_BLOCK)
                        : n > 0.25 ? Bati.st(Blocks.MOSS_BLOCK) : b.paving());
                if (n > 0.6 && r.nextInt(3) == 0) b.set(f, lx, 0, lz, Bati.st(Blocks.SHORT_GRASS));
            }

        // Enceinte : mur extérieur crénelé avec lanternes, chemin de ronde
        // en dalles juste à l'intérieur.
        for (int lx = 0; lx < W; lx++)
            for (int lz = 0; lz < D; lz++) {
                // d is the distance to the nearest edge of the footprint: 0 is the outer wall, 1
                // is the wall-walk ring just inside.
                int d = Math.min(Math.min(lx, W - 1 - lx), Math.min(lz, D - 1 - lz));
                if (d == 0) {
                    for (int ly = 0; ly <= wt; ly++) b.set(f, lx, ly, lz, ly == 0 ? b.rough() : b.stone());
                    // Merlons sit where lx + lz is even, which alternates around the wall top.
                    // Lanterns go where the sum mod 12 is 5; that sum is odd, so a lantern never
                    // lands on a merlon.
                    if ((lx + lz) % 2 == 0) b.set(f, lx, wt + 1, lz, b.stone()); // créneaux
                    else if ((lx + lz) % 12 == 5) b.set(f, lx, wt + 1, lz, Bati.st(Blocks.LANTERN));
                } else if (d == 1) {
                    for (int ly = 0; ly <= walk; ly++)
                        b.set(f, lx, ly, lz, ly == walk ? Bati.slab(Blocks.SPRUCE_SLAB, true) : b.stone());
                }
            }
        // Escalier vers le chemin de ronde.
        int gx = W / 2; // la porte, au milieu de la façade
        // Stairs climb along local x 2 from z 6, rising one block per row up to walk. Stone fills
        // under each step.
        for (int k = 0; k <= walk; k++) {
            int x = 2, z = 6 + k;
            b.set(f, x, k, z, Bati.stairs(Blocks.STONE_BRICK_STAIRS, Direction.SOUTH, false));
            for (int ly = 0; ly < k; ly++) b.set(f, x, ly, z, b.stone());
        }
        // Porte : passage de 3 de large, herse de fer au-dessus, seuil de pierre.
        int gh = grand ? 3 : 2; // hauteur du passage
        // The gate passage is 3 wide and 2 deep through the wall and walk ring. It is cleared from
        // the floor up to gh, with iron bars on the outer row at gh + 1 and a stone-brick sill.
        for (int lx = gx - 1; lx <= gx + 1; lx++)
            for (int lz = 0; lz <= 1; lz++) {
                for (int ly = 0; ly <= gh; ly++) b.set(f, lx, ly, lz, Bati.st(Blocks.AIR));
                b.set(f, lx, gh + 1, lz, lz == 0 ? Bati.st(Blocks.IRON_BARS) : b.stone()); // herse
                b.set(f, lx, -1, lz, Bati.st(Blocks.STONE_BRICKS)); // seuil
            }
        // Upside-down stairs on either side of the gate narrow its top.
        b.set(f, gx - 1, gh + 1, 0, Bati.stairs(Blocks.STONE_BRICK_STAIRS, Direction.EAST, true));
        b.set(f, gx + 1, gh + 1, 0, Bati.stairs(Blocks.STONE_BRICK_STAIRS, Direction.WEST, true));
        b.banner(f, gx - 2, gh + 1, -1, Direction.NORTH); // bannières de part et d'autre
        b.banner(f, gx + 2, gh + 1, -1, Direction.NORTH);
        if (grand) // linteau du porche
            for (int lx = gx - 2; lx <= gx + 2; lx++)
                b.set(f, lx, gh + 3, -1, Bati.stairs(Blocks.STONE_BRICK_STAIRS, Direction.SOUTH, true));
        // Lamp posts stand 3 columns either side of the gate, two rows out in front of the wall.
        for (int s : new int[]{gx - 3, gx + 3}) { // lanternes de part et d'autre
            b.set(f, s, 0, -2, b.stone());
            b.set(f, s, 1, -2, Bati.st(Blocks.STONE_BRICK_WALL));
            b.set(f, s, 2, -2, Bati.st(Blocks.LANTERN));
        }
        // Escalier devant la porte jusqu'au sol.
        int front = b.ground(f.x(gx, -2), f.z(gx, -2)); // sol devant la porte
        // Front steps drop one block per row out to the ground in front, at most 6. Example: y0 70
        // and front ground 66 give 4 steps, ending at local y −4, row −4.
        int steps = Math.max(0, Math.min(6, y0 - front));
        for (int k = 1; k <= steps; k++)
            for (int lx = gx - 1; lx <= gx + 1; lx++) {
                b.set(f, lx, -k, -k, Bati.stairs(Blocks.STONE_BRICK_STAIRS, Direction.SOUTH, false));
                // Each step gets three blocks of support below and three blocks cleared above it.
                for (int ly = -k - 1; ly >= -k - 3; ly--) b.set(f, lx, ly, -k, b.rough()); // appui
                for (int ly = -k + 1; ly <= -k + 3; ly++)
                    if (ly < 0 || -k + 3 >= 0) b.set(f, lx, ly, -k, Bati.st(Blocks.AIR)); // passage
            }

        if (grand) {
            // Tours d'angle, donjon, logis et forge.
            fortTower(b, f, 0, 0, 5, 11, woodRoofs, false);
            fortTower(b, f, W - 5, 0, 5, 11, woodRoofs, false);
            fortTower(b, f, 0, D - 5, 5, 11, woodRoofs, false);
            fortTower(b, f, W - 5, D - 5, 5, 11, woodRoofs, false);
            fortTower(b, f, 7, D - 12, 9, 19, woodRoofs, true);
            // The hall is capped at 13 long and shrinks with the depth: D = 31 gives 13, which is
            // also the cap.
            int hl = Math.min(13, D - 14); // longueur du logis
            Pieces.house(b, Bati.Frame.centered(f.x(W - 6, D / 2), f.z(W - 6, D / 2), y0, hl, 7, f.dir(Direction.WEST)), 2, true);
            Pieces.forge(b, Bati.Frame.centered(f.x(8, 9), f.z(8, 9), y0, 7, 6, f.dir(Direction.EAST)));
        } else {
            // Tours d'angle, donjon dans l'angle du fond, logis le long du fond.
            fortTower(b, f, 0, 0, 5, 9, woodRoofs, false);
            fortTower(b, f, W - 5, 0, 5, 9, woodRoofs, false);
            fortTower(b, f, 0, D - 5, 5, 9, woodRoofs, false);
            fortTower(b, f, W - 7, D - 7, 7, 14, woodRoofs, true);
            // The hall fills the back wall between the west tower and the keep: W = 25 gives an
            // 11-wide hall starting at local x 6.
            int hw = W - 14; // le logis suit la longueur disponible
            Bati.Frame hall = new Bati.Frame(f.x(6, D - 9), f.z(6, D - 9), y0, hw, 7, f.facing);
            Pieces.house(b, hall, 2, true);
        }
        // Puits ou feu de camp dans la cour, puis réserves.
        if (r.nextBoolean()) Pieces.well(b, f.x(W / 2 - 3, D / 2 - 2), f.z(W / 2 - 3, D / 2 - 2), y0);
        else Pieces.campfire(b, f.x(W / 2 - 2, D / 2 - 2), f.z(W / 2 - 2, D / 2 - 2), y0);
        // Five supply spots near the corners. Each holds hay one time in three, otherwise an
        // upward-facing barrel, and one time in three a second barrel on top.
        for (int[] p : new int[][]{{3, 3}, {4, 3}, {W - 4, 3}, {W - 4, 4}, {3, D / 2 + 1}}) {
            b.set(f, p[0], 0, p[1], r.nextInt(3) == 0 ? Bati.st(Blocks.HAY_BLOCK) : Bati.facing(Blocks.BARREL, Direction.UP));
            if (r.nextInt(3) == 0) b.set(f, p[0], 1, p[1], Bati.st(Blocks.BARREL));
        }
        // Étal hors les murs, près de la porte (s'il tient de niveau).
        Bati.Frame st = new Bati.Frame(f.x(gx + 5, -5), f.z(gx + 5, -5),
                b.ground(f.x(gx + 6, -4), f.z(gx + 6, -4)), 4, 3, f.facing);
        // The stall is built only where the ground varies by at most 2 and nothing already
        // overlaps it; otherwise it is simply left out.
        if (landOk(b, st.rect(), 2) && !b.overlaps(st.rect(), 0)) {
            b.seat(st, 4);
            Pieces.stall(b, st);
        }
        // Potence sur le mur : poteau, bras, chaîne et tonneau suspendu.
        if (r.nextBoolean()) {
            // A gallows on the east wall at mid-depth: a post above the wall top and an arm
            // reaching 3 blocks outside. The chain and barrel hang from the arm's end at W + 2.
            int lz = D / 2;
            for (int ly = wt + 1; ly <= wt + 4; ly++) b.set(f, W - 1, ly, lz, Bati.log(Blocks.SPRUCE_LOG, Direction.Axis.Y));
            for (int k = 1; k <= 3; k++) b.set(f, W - 1 + k, wt + 4, lz, Bati.log(Blocks.SPRUCE_LOG, Direction.Axis.X));
            b.set(f, W + 2, wt + 3, lz, Bati.st(Blocks.CHAIN));
            b.set(f, W + 2, wt + 2, lz, Bati.st(Blocks.BARREL));
        }
        b.clearTrees(4);
        b.blend(9, true);
        // The approach path starts two rows beyond the last step and runs 12 blocks straight out
        // from the gate.
        b.path(f.x(gx, -steps - 2), f.z(gx, -steps - 2), f.x(gx, -steps - 14), f.z(gx, -steps - 14), 3);
        return (grand ? "grand fort " : "fort ") + W + "×" + D + (woodRoofs ? ", toits de bois" : ", toits d'ardoise");
    }

    /**
     * Builds one s×s tower with its corner at local (ax, az) and height h. Whether ax and az are
     * zero decides which faces count as courtyard or outside; keep adds the platform, corbels and
     * hip roof.
     */
    static void fortTower(Bati b, Bati.Frame f, int ax, int az, int s, int h, boolean wood, boolean keep) {
        // inX is the courtyard-side wall: the east wall for towers at ax 0, otherwise the west
        // wall. outZ is the outer face: the front row for towers at az 0, otherwise the back row.
        int inX = ax == 0 ? ax + s - 1 : ax, outZ = az == 0 ? az : az + s - 1; // porte côté cour, vitres côté dehors
        for (int lx = ax; lx < ax + s; lx++)
            for (int lz = az; lz < az + s; lz++) {
                boolean edge = lx == ax || lz == az || lx == ax + s - 1 || lz == az + s - 1;
                b.set(f, lx, -1, lz, edge ? b.rough() : Bati.st(Blocks.SPRUCE_PLANKS)); // plancher au sol
                // The ring is stone, with rough stone at the base; the inside is cleared to air
                // for the full height, over a spruce plank floor.
                for (int ly = 0; ly < h; ly++) b.set(f, lx, ly, lz, edge ? (ly == 0 ? b.rough() : b.stone()) : Bati.st(Blocks.AIR));
            }
        int mx = ax + s / 2, mz = az + s / 2;
        // Loopholes every 4 blocks from y 3, below h − 1, on the outer Z face and the outer X
        // face. Example: h 9 gives y 3 and 7.
        for (int ly = 3; ly < h - 1; ly += 4) {
            b.set(f, mx, ly, outZ, Bati.st(Blocks.GLASS_PANE));                       // meurtrières
            b.set(f, ax == 0 ? ax : ax + s - 1, ly, mz, Bati.st(Blocks.GLASS_PANE));
        }
        // The two-block doorway is cut at mid-depth in the courtyard wall. A sill is added only
        // when the door is on the west wall (inX == ax).
        b.set(f, inX, 0, mz, Bati.st(Blocks.AIR)); b.set(f, inX, 1, mz, Bati.st(Blocks.AIR));
        if (inX == ax) b.set(f, inX, -1, mz, Bati.st(Blocks.STONE_BRICKS)); // seuil
        // The ladder runs up the inner face of the courtyard-side wall. Its row is az + 1 or az +
        // s − 2, next to the wall nearer the fort's front or back edge.
        int lad = ax == 0 ? ax + 1 : ax + s - 2; // échelle sur la face intérieure
        Direction ladFace = ax == 0 ? Direction.EAST : Direction.WEST;
        for (int ly = 0; ly < h; ly++)
            b.set(f, lad, ly, az + 1 + (az == 0 ? 0 : s - 3), Bati.facing(Blocks.LADDER, ladFace));
        b.set(f, mx, 0, mz, Bati.st(Blocks.LANTERN));
        if (keep) {
            // Donjon : un plancher tous les 6 blocs, échelle et lanterne suspendue.
            for (int fl = 6; fl < h - 3; fl += 6) {
                for (int lx = ax + 1; lx < ax + s - 1; lx++)
                    for (int lz = az + 1; lz < az + s - 1; lz++) b.set(f, lx, fl, lz, Bati.st(Blocks.SPRUCE_PLANKS));
                b.set(f, lad, fl, az + 1 + (az == 0 ? 0 : s - 3), Bati.facing(Blocks.LADDER, ladFace));
                b.set(f, mx, fl - 1, mz, Bati.hanging());
            }
            // The platform at h sticks out one block on every side. Corner logs rise 3 blocks, and
            // fences line the rest of the rim.
            for (int lx = ax - 1; lx <= ax + s; lx++) // plate-forme, garde-corps et poteaux d'angle
                for (int lz = az - 1; lz <= az + s; lz++) {
                    boolean ring = lx == ax - 1 || lz == az - 1 || lx == ax + s || lz == az + s;
                    boolean corner = (lx == ax - 1 || lx == ax + s) && (lz == az - 1 || lz == az + s);
                    b.set(f, lx, h, lz, Bati.st(Blocks.SPRUCE_PLANKS));
                    if (corner) for (int ly = h + 1; ly <= h + 3; ly++) b.set(f, lx, ly, lz, Bati.log(Blocks.SPRUCE_LOG, Direction.Axis.Y));
                    else if (ring) b.set(f, lx, h + 1, lz, Bati.st(Blocks.SPRUCE_FENCE));
                }
            b.set(f, lad, h, az + 1 + (az == 0 ? 0 : s - 3), Bati.facing(Blocks.LADDER, ladFace));
            b.set(f, ax, h + 1, az, Bati.st(Blocks.LANTERN));
            b.set(f, ax + s - 1, h + 1, az + s - 1, Bati.st(Blocks.LANTERN));
            // Encorbellement de marches sur les quatre faces, puis toit en croupe, drapeau et bannières.
            for (int i = ax; i < ax + s; i++) {
                b.set(f, i, h - 1, az - 1, Bati.stairs(Blocks.SPRUCE_STAIRS, Direction.SOUTH, true));
                b.set(f, i, h - 1, az + s, Bati.stairs(Blocks.SPRUCE_STAIRS, Direction.NORTH, true));
            }
            for (int i = az; i < az + s; i++) {
                b.set(f, ax - 1, h - 1, i, Bati.stairs(Blocks.SPRUCE_STAIRS, Direction.EAST, true));
                b.set(f, ax + s, h - 1, i, Bati.stairs(Blocks.SPRUCE_STAIRS, Direction.WEST, true));
            }
            // The hip roof covers the widened platform from h + 3. Its returned top height places
            // the flag on the centre column.
            int top = Pieces.hipRoof(b, f, ax - 1, az - 1, ax + s, az + s, h + 3,
                    wood ? Blocks.SPRUCE_STAIRS : Pieces.ROOF, wood ? Blocks.SPRUCE_SLAB : Pieces.ROOF_SLAB);
            b.flag(f.x(mx, mz), f.y0 + top, f.z(mx, mz), f.dir(Direction.EAST));
            b.banner(f, mx, h - 4, az - 1, Direction.NORTH);
            b.banner(f, ax - 1, h - 4, mz, Direction.WEST);
        } else if (wood) {
            // Wooden corner towers get a hip roof from h − 1 and a flag half the time.
            int top = Pieces.hipRoof(b, f, ax, az, ax + s - 1, az + s - 1, h - 1, Blocks.SPRUCE_STAIRS, Blocks.SPRUCE_SLAB);
            if (b.rng.nextBoolean()) b.flag(f.x(mx, mz), f.y0 + top, f.z(mx, mz), f.dir(Direction.EAST));
        } else {
            // Stone corner towers get a plank roof at h − 1 and merlons on alternate edge cells at
            // h.
            for (int lx = ax + 1; lx < ax + s - 1; lx++)
                for (int lz = az + 1; lz < az + s - 1; lz++) b.set(f, lx, h - 1, lz, Bati.st(Blocks.SPRUCE_PLANKS));
            for (int lx = ax; lx < ax + s; lx++)
                for (int lz = az; lz < az + s; lz++) {
                    boolean edge = lx == ax || lz == az || lx == ax + s - 1 || lz == az + s - 1;
                    if (edge && (lx + lz) % 2 == 0) b.set(f, lx, h, lz, b.stone());
                }
            b.set(f, ax + 1, h, az + 1, Bati.st(Blocks.LANTERN));
        }
    }

    // -- Cimetière + chapelle -------------------------------------------

    /**
     * Un cimetière clos et sa chapelle : clôture de fer entre des piliers à
     * lanterne, grille ouverte au milieu de la façade (-Z), allée pavée vers
     * la chapelle dans un des angles du fond, feu de camp au bord de l'allée,
     * rangées de tombes, un arbre, un pan de ruine et des fleurs. La chapelle
     * a une crypte sous la nef.
     */
    public static String cemetery(Bati b, int cx, int cz, Direction face) {
        RandomSource r = b.rng;
        // 21 or 23 wide, 18 or 19 deep.
        int W = 21 + 2 * r.nextInt(2), D = 18 + r.nextInt(2); // large, peu profond
        Bati.Frame f0 = Bati.Frame.centered(cx, cz, 0, W, D, face);
        // The cemetery sits at the 40th-percentile height of its footprint, like the fort.
        int y0 = b.percentile(f0.rect(), 0.4);
        Bati.Frame f = f0.atY(y0);
        for (int lx = 0; lx < W; lx++)
            for (int lz = 0; lz < D; lz++) {
                int x = f.x(lx, lz), z = f.z(lx, lz), g = b.ground(x, z);
                // Every cell gets dirt up to y0 − 2, grass (podzol one time in nine) at y0 − 1,
                // and air 6 blocks above the higher of ground and y0. Ground and headroom are
                // ready before the fence and chapel are written.
                for (int y = Math.min(g - 1, y0 - 2); y <= y0 - 2; y++) b.set(x, y, z, Bati.st(Blocks.DIRT));
                b.set(x, y0 - 1, z, b.rng.nextInt(9) == 0 ? Bati.st(Blocks.PODZOL) : Bati.st(Blocks.GRASS_BLOCK));
                for (int y = y0; y <= Math.max(g, y0) + 6; y++) b.set(x, y, z, Bati.st(Blocks.AIR));
            }
        b.cores.add(Bati.Core.rect(f.rect(), y0));

        // W is odd, so gx is the exact centre column of the front.
        int gx = W / 2;
        // Clôture : barreaux de fer entre des piliers à lanterne, ouverte au
        // milieu de la façade.
        for (int lx = 0; lx < W; lx++)
            for (int lz = 0; lz < D; lz++) {
                boolean edge = lx == 0 || lz == 0 || lx == W - 1 || lz == D - 1;
                if (!edge) continue;
                boolean gate = lz == 0 && Math.abs(lx - gx) <= 1; // section ouverte
                // Front and back rows put pillars every 4 columns plus the last one; the sides do
                // the same every 4 rows. Every remaining edge cell gets two iron bars on a
                // stone-brick base.
                boolean pillar = (lz == 0 || lz == D - 1) ? (lx % 4 == 0 || lx == W - 1) : (lz % 4 == 0 || lz == D - 1);
                // The two posts either side of the 3-wide gap are 3 tall instead of 2.
                boolean gatePost = lz == 0 && Math.abs(lx - gx) == 2; // piliers plus hauts de la porte
                if (gate) continue;
                if (pillar || gatePost) {
                    int ph = gatePost ? 3 : 2;
                    b.set(f, lx, -1, lz, Bati.st(Blocks.STONE_BRICKS));
                    for (int ly = 0; ly < ph; ly++) b.set(f, lx, ly, lz, ly == ph - 1 ? Bati.st(Blocks.CHISELED_STONE_BRICKS) : b.stone());
                    b.set(f, lx, ph, lz, Bati.st(Blocks.LANTERN)); // lanterne sur chaque pilier
                } else {
                    b.set(f, lx, -1, lz, Bati.st(Blocks.STONE_BRICKS));
                    b.set(f, lx, 0, lz, Bati.st(Blocks.IRON_BARS));
                    b.set(f, lx, 1, lz, Bati.st(Blocks.IRON_BARS));
                }
            }

        // La chapelle au fond, dans un des angles.
        boolean right = r.nextBoolean(); // côté de la chapelle
        // The 7×9 chapel takes local x 2–8 or W − 9 to W − 3, and rows D − 11 to D − 3.
        int chx = right ? W - 9 : 2;
        Bati.Frame ch = new Bati.Frame(f.x(chx, D - 11), f.z(chx, D - 11), y0, 7, 9, f.facing);
        chapel(b, ch);
        // Allée pavée de la grille vers la chapelle, puis jusqu'à sa porte.
        for (int lz = 0; lz <= D - 12; lz++) // du front à la chapelle
            for (int lx = gx - 1; lx <= gx + 1; lx++) b.set(f, lx, -1, lz, cemeteryPaving(b));
        // The chapel's door is at its local x 3 on its front row, hence chx + 3 here.
        int chDoor = chx + 3; // la porte de la chapelle (centrée sur sa façade)
        for (int lx = Math.min(gx, chDoor); lx <= Math.max(gx, chDoor); lx++) // ligne droite allée → porte
            for (int lz = D - 14; lz <= D - 12; lz++) b.set(f, lx, -1, lz, cemeteryPaving(b));
        // Feu de camp au bord de l'allée, à mi-chemin.
        int bz = (D - 12) / 2; // mi-allée (de la grille à la porte de la chapelle)
        b.set(f, gx + 2, 0, bz, Bati.st(Blocks.CHISELED_STONE_BRICKS));
        b.set(f, gx + 2, 1, bz, Bati.lit(Blocks.CAMPFIRE));

        int graves = 0;
        // Grave grid every 3 rows from row 3 and every 3 columns from column 2. Example: W 21 with
        // gx 10 gives columns 2, 5, 8, 11, 14, 17, of which 8 and 11 are dropped for the walk.
        for (int lz = 3; lz <= D - 4; lz += 3) // rangées de tombes (l'allée reste libre)
            for (int lx = 2; lx < W - 2; lx += 3) {
                if (Math.abs(lx - gx) <= 2) continue; // l'allée centrale
                // Near the back, columns around the cross band are skipped, and so are the
                // chapel's footprint plus one block on each side and the campfire cell.
                if (lz >= D - 14 && lx >= Math.min(gx, chDoor) - 1 && lx <= Math.max(gx, chDoor) + 1) continue; // allée chapelle
                if (lx >= chx - 1 && lx <= chx + 7 && lz >= D - 12) continue; // le pied de la chapelle
                if (lx == gx + 2 && lz == bz) continue; // le feu de camp
                // One possible grave in six is left out at random.
                if (r.nextInt(6) == 0) continue;
                grave(b, f, lx, lz);
                graves++;
            }
        // Un arbre (érable, chêne noir ou arbre mort) dans l'angle opposé à la chapelle.
        int tx = right ? 4 : W - 5, tz = D - 5;
        switch (r.nextInt(3)) {
            case 0 -> b.bigTree(f.x(tx, tz), f.z(tx, tz), FoxBlocks.MAPLE_LOG.get(), FoxBlocks.MAPLE_LEAVES.get(), true);
            case 1 -> b.bigTree(f.x(tx, tz), f.z(tx, tz), Blocks.DARK_OAK_LOG, FoxBlocks.MAPLE_LEAVES.get(), false);
            default -> b.deadTree(f.x(tx, tz), f.z(tx, tz));
        }
        // Pan de mur en ruine avec sa fenêtre.
        ruinWindow(b, f, right ? 3 : W - 4, D - 9);
        // Fleurs et herbes entre les tombes.
        for (int i = 0; i < W * D / 5; i++) {
            int lx = 1 + r.nextInt(W - 2), lz = 1 + r.nextInt(D - 2);
            if (!b.get(f, lx, 0, lz).isAir() || !b.get(f, lx, -1, lz).is(Blocks.GRASS_BLOCK)) continue;
            Block fl = switch (r.nextInt(8)) {
                case 0, 1 -> Blocks.ALLIUM;
                case 2 -> Blocks.POPPY;
                case 3 -> Blocks.LILY_OF_THE_VALLEY;
                case 4 -> Blocks.FERN;
                case 5 -> Blocks.DEAD_BUSH;
                case 6 -> Blocks.RED_TULIP;
                default -> Blocks.SHORT_GRASS;
            };
            b.set(f, lx, 0, lz, Bati.st(fl));
        }
        b.clearTrees(3);
        b.blend(7);
        // A path leads 11 blocks out from just in front of the gate.
        b.path(f.x(gx, -1), f.z(gx, -1), f.x(gx, -12), f.z(gx, -12), 3); // chemin depuis la grille
        return "cimetière " + W + "×" + D + ", " + graves + " tombes, crypte sous la chapelle";
    }

    static BlockState cemeteryPaving(Bati b) {
        // Weights out of 9: stone bricks 2, mossy stone bricks 2, and cracked bricks, cobble,
        // mossy cobble, gravel and coarse dirt 1 each.
        return switch (b.rng.nextInt(9)) {
            case 0, 1 -> Bati.st(Blocks.STONE_BRICKS);
            case 2 -> Bati.st(Blocks.CRACKED_STONE_BRICKS);
            case 3, 4 -> Bati.st(Blocks.MOSSY_STONE_BRICKS);
            case 5 -> Bati.st(Blocks.COBBLESTONE);
            case 6 -> Bati.st(Blocks.MOSSY_COBBLESTONE);
            case 7 -> Bati.st(Blocks.GRAVEL);
            default -> Bati.st(Blocks.COARSE_DIRT);
        };
    }

    /**
     * Une tombe d'un style pris au hasard, la stèle sur le sol du cimetière,
     * terre retournée et parfois une fleur devant.
     */
    static void grave(Bati b, Bati.Frame f, int lx, int lz) {
        // Four grave styles at equal odds: a cross of walls 3 tall with arms at height 1, a slab
        // on a block, an andesite marker, or a low mossy wall.
        switch (b.rng.nextInt(4)) {
            case 0 -> { // croix
                b.set(f, lx, 0, lz, Bati.st(Blocks.STONE_BRICK_WALL));
                b.set(f, lx, 1, lz, Bati.st(Blocks.STONE_BRICK_WALL));
                b.set(f, lx, 2, lz, Bati.st(Blocks.STONE_BRICK_WALL));
                b.set(f, lx - 1, 1, lz, Bati.st(Blocks.STONE_BRICK_WALL));
                b.set(f, lx + 1, 1, lz, Bati.st(Blocks.STONE_BRICK_WALL));
            }
            case 1 -> { // dalle
                b.set(f, lx, 0, lz, b.rng.nextBoolean() ? Bati.st(Blocks.MOSSY_STONE_BRICKS) : Bati.st(Blocks.CRACKED_STONE_BRICKS));
                b.set(f, lx, 1, lz, Bati.slab(Blocks.STONE_BRICK_SLAB, false));
            }
            case 2 -> { // stèle d'andésite
                b.set(f, lx, 0, lz, Bati.st(Blocks.POLISHED_ANDESITE));
                b.set(f, lx, 1, lz, Bati.st(Blocks.ANDESITE_WALL));
            }
            default -> b.set(f, lx, 0, lz, Bati.st(Blocks.MOSSY_COBBLESTONE_WALL));
        }
        // terre retournée devant la stèle
        b.set(f, lx, -1, lz - 1, b.rng.nextBoolean() ? Bati.st(Blocks.COARSE_DIRT) : Bati.st(Blocks.ROOTED_DIRT));
        if (b.rng.nextInt(3) == 0) b.set(f, lx, 0, lz - 1, b.rng.nextBoolean() ? Bati.st(Blocks.ALLIUM) : Bati.st(Blocks.POPPY));
    }

    /** Pan de mur en ruine : deux montants, linteau, fenêtre à barreaux et quelques pierres tombées. */
    static void ruinWindow(Bati b, Bati.Frame f, int lx, int lz) {
        // The left post loses its top block one time in three; the right post is always full
        // height.
        for (int ly = 0; ly <= 4; ly++) {
            if (ly != 4 || b.rng.nextInt(3) != 0) b.set(f, lx - 1, ly, lz, b.stone());
            b.set(f, lx + 1, ly, lz, b.stone());
        }
        b.set(f, lx - 1, 5, lz, Bati.stairs(Blocks.STONE_BRICK_STAIRS, Direction.EAST, true));
        b.set(f, lx + 1, 5, lz, Bati.stairs(Blocks.STONE_BRICK_STAIRS, Direction.WEST, true));
        b.set(f, lx, 5, lz, Bati.st(Blocks.MOSSY_STONE_BRICKS)); // clef de l'arc
        b.set(f, lx, 6, lz, Bati.st(Blocks.STONE_BRICK_WALL));
        // Between the posts there is a slab at the base and bars at 3 and 4, which leaves heights
        // 1 and 2 open.
        b.set(f, lx, 0, lz, Bati.slab(Blocks.MOSSY_STONE_BRICK_SLAB, false));
        b.set(f, lx, 3, lz, Bati.st(Blocks.IRON_BARS)); // barreaux de la fenêtre
        b.set(f, lx, 4, lz, Bati.st(Blocks.IRON_BARS));
        b.set(f, lx + 2, 0, lz, Bati.st(Blocks.MOSSY_COBBLESTONE)); // des pierres qui ont roulé
        b.set(f, lx - 2, 0, lz + 1, Bati.slab(Blocks.STONE_BRICK_SLAB, false));
    }

    /**
     * La chapelle du cimetière : nef de 7×9 en pierre usée, vitraux orange sur
     * les longs côtés et rouges au chevet, porte de chêne noir en façade (-Z),
     * autel au fond, bancs, toit à deux pentes et croix au pignon de façade.
     * Un escalier descend à une crypte sous la nef : tombeau, tapis rouge,
     * bougies, tonneaux et bannières.
     */
    static void chapel(Bati b, Bati.Frame f) {
        // The size is fixed at 7×9 whatever the frame's own width. buildPiece and cemetery rely on
        // its door at local x 3.
        int w = 7, d = 9;
        int H = 6;                                                    // hauteur des murs
        b.seat(f, 10);
        // Murs de pierre usée, angles en pierre taillée au sommet.
        for (int lx = 0; lx < w; lx++)
            for (int lz = 0; lz < d; lz++) {
                boolean edge = lx == 0 || lz == 0 || lx == w - 1 || lz == d - 1;
                boolean corner = (lx == 0 || lx == w - 1) && (lz == 0 || lz == d - 1);
                b.set(f, lx, -1, lz, Bati.st(Blocks.STONE_BRICKS)); // sol
                // Edges are walls H high (corners chiselled at the top), and the inside is cleared
                // to air.
                for (int ly = 0; ly < H; ly++)
                    b.set(f, lx, ly, lz, !edge ? Bati.st(Blocks.AIR)
                            : corner ? (ly == H - 1 ? Bati.st(Blocks.CHISELED_STONE_BRICKS) : Bati.st(Blocks.STONE_BRICKS))
                                     : chapelStone(b));
            }
        // Vitraux : orange sur les deux longs côtés, rouges au chevet.
        for (int lz = 2; lz <= 6; lz += 2)
            for (int ly = 1; ly <= 3; ly++) {
                b.set(f, 0, ly, lz, Bati.st(Blocks.ORANGE_STAINED_GLASS_PANE));
                b.set(f, w - 1, ly, lz, Bati.st(Blocks.ORANGE_STAINED_GLASS_PANE));
            }
        b.set(f, 3, 3, d - 1, Bati.st(Blocks.RED_STAINED_GLASS_PANE));
        b.set(f, 3, 4, d - 1, Bati.st(Blocks.RED_STAINED_GLASS_PANE));
        // Porte de chêne noir en façade.
        b.set(f, 3, 0, 0, Pieces.door(Blocks.DARK_OAK_DOOR, Direction.SOUTH, false));
        b.set(f, 3, 1, 0, Pieces.door(Blocks.DARK_OAK_DOOR, Direction.SOUTH, true));
        // Arc au-dessus de la porte.
        b.set(f, 2, 2, 0, Bati.stairs(Blocks.STONE_BRICK_STAIRS, Direction.EAST, true));
        b.set(f, 4, 2, 0, Bati.stairs(Blocks.STONE_BRICK_STAIRS, Direction.WEST, true));
        b.banner(f, 3, 3, -1, Direction.NORTH); // bannière au-dessus de la porte
        for (int s : new int[]{1, 5}) { // petite lanterne de chaque côté
            b.set(f, s, 0, -1, Bati.st(Blocks.STONE_BRICK_WALL));
            b.set(f, s, 1, -1, Bati.st(Blocks.LANTERN));
        }
        // Autel au fond : pierre taillée, deepslate polie, bougies et lanterne suspendue.
        b.set(f, 3, 0, d - 2, Bati.st(Blocks.CHISELED_STONE_BRICKS));
        b.set(f, 2, 0, d - 2, Bati.st(Blocks.POLISHED_DEEPSLATE));
        b.set(f, 4, 0, d - 2, Bati.st(Blocks.POLISHED_DEEPSLATE));
        // Candles are lit, with 3 and 2 candles either side of the altar.
        b.set(f, 2, 1, d - 2, Bati.st(Blocks.CANDLE).setValue(CandleBlock.CANDLES, 3).setValue(CandleBlock.LIT, true));
        b.set(f, 4, 1, d - 2, Bati.st(Blocks.CANDLE).setValue(CandleBlock.CANDLES, 2).setValue(CandleBlock.LIT, true));
        b.set(f, 3, 3, d - 2, Bati.hanging());
        for (int ly = 4; ly <= 8; ly++) b.set(f, 3, ly, d - 2, Bati.st(Blocks.CHAIN)); // chaîne de la lanterne
        // Bancs.
        for (int lz : new int[]{3, 5}) {
            b.set(f, 1, 0, lz, Bati.stairs(Blocks.SPRUCE_STAIRS, Direction.NORTH, false));
            b.set(f, 2, 0, lz, Bati.stairs(Blocks.SPRUCE_STAIRS, Direction.NORTH, false));
        }
        // Escalier vers la crypte, dégagé au-dessus des marches.
        for (int k = 1; k <= 4; k++) {
            b.set(f, 5, -1 - k, 1 + k, Bati.stairs(Blocks.STONE_BRICK_STAIRS, Direction.NORTH, false));
            for (int ly = -k; ly <= -k + 2; ly++) b.set(f, 5, ly, 1 + k, Bati.st(Blocks.AIR));
        }
        // Garde-corps le long de la trémie de l'escalier.
        b.set(f, 4, 0, 3, Bati.st(Blocks.SPRUCE_FENCE));
        b.set(f, 4, 0, 4, Bati.st(Blocks.SPRUCE_FENCE));
        // Crypte sous la nef : murs de pierre usée, intérieur vidé.
        for (int lx = 0; lx < w; lx++)
            for (int lz = 1; lz < d; lz++)
                for (int ly = -7; ly <= -2; ly++) {
                    boolean edge = lx == 0 || lz == 1 || lx == w - 1 || lz == d - 1 || ly == -7 || ly == -2;
                    // Les marches déjà posées restent.
                    if (b.get(f, lx, ly, lz).is(Blocks.STONE_BRICK_STAIRS) && b.written(f.x(lx, lz), f.y0 + ly, f.z(lx, lz))) continue;
                    // Keeps the cleared headroom over each step: cells at y −lz + 1 and above.
                    // Example: row 4 keeps −3 and −2, row 5 keeps −4 to −2, and row 2 keeps none
                    // because −1 lies above the crypt.
                    if (lx == 5 && lz >= 2 && lz <= 5 && ly >= -1 - (lz - 1) + 1) continue; // la trémie de l'escalier reste libre
                    b.set(f, lx, ly, lz, edge ? (b.rng.nextInt(4) == 0 ? Bati.st(Blocks.CRACKED_STONE_BRICKS)
                            : b.rng.nextInt(3) == 0 ? Bati.st(Blocks.MOSSY_STONE_BRICKS) : Bati.st(Blocks.STONE_BRICKS)) : Bati.st(Blocks.AIR));
                }
        // Corniches de marches sous le plafond de la crypte, sauf le long de l'escalier.
        for (int lz = 2; lz < d - 1; lz++) {
            b.set(f, 1, -3, lz, Bati.stairs(Blocks.STONE_BRICK_STAIRS, Direction.EAST, true));
            if (lz < 2 || lz > 5) b.set(f, 5, -3, lz, Bati.stairs(Blocks.STONE_BRICK_STAIRS, Direction.WEST, true));
        }
        // Tombeau de deepslate polie, autel et bougies au fond de la crypte.
        b.set(f, 3, -6, d - 3, Bati.st(Blocks.POLISHED_DEEPSLATE)); b.set(f, 3, -6, d - 4, Bati.st(Blocks.POLISHED_DEEPSLATE));
        b.set(f, 3, -5, d - 3, Bati.slab(Blocks.POLISHED_DEEPSLATE_SLAB, false)); b.set(f, 3, -5, d - 4, Bati.slab(Blocks.POLISHED_DEEPSLATE_SLAB, false));
        b.set(f, 3, -5, d - 2, Bati.st(Blocks.CHISELED_STONE_BRICKS));
        b.set(f, 2, -6, d - 2, Bati.st(Blocks.CANDLE).setValue(CandleBlock.CANDLES, 4).setValue(CandleBlock.LIT, true));
        b.set(f, 4, -6, d - 2, Bati.st(Blocks.CANDLE).setValue(CandleBlock.CANDLES, 3).setValue(CandleBlock.LIT, true));
        // Tapis rouge jusqu'au tombeau.
        for (int lz = 2; lz <= d - 5; lz++) b.set(f, 3, -6, lz, Bati.st(Blocks.RED_CARPET));
        // Tonneaux et bougie dans les angles.
        b.set(f, 1, -6, 2, Bati.facing(Blocks.BARREL, Direction.UP));
        b.set(f, 1, -6, d - 2, Bati.facing(Blocks.BARREL, Direction.UP));
        b.set(f, 1, -5, d - 2, Bati.st(Blocks.CANDLE).setValue(CandleBlock.CANDLES, 1).setValue(CandleBlock.LIT, true));
        // Bannières au mur du fond.
        b.banner(f, 2, -4, d - 2, Direction.NORTH); b.banner(f, 4, -4, d - 2, Direction.NORTH);
        // Toit à deux pentes, pignons de pierre.
        int ridge = Pieces.gableRoof(b, f, 0, 0, w - 1, d - 1, H - 1, false, Pieces.ROOF, Pieces.ROOF_SLAB, Blocks.STONE_BRICK_STAIRS, () -> chapelStone(b));
        // Croix de murets au pignon de façade.
        b.set(f, 3, ridge, -1, Bati.st(Blocks.CHISELED_STONE_BRICKS));
        b.set(f, 3, ridge, 0, Bati.st(Blocks.CHISELED_STONE_BRICKS));
        b.set(f, 3, ridge + 1, -1, Bati.st(Blocks.STONE_BRICK_WALL));
        b.set(f, 3, ridge + 2, -1, Bati.st(Blocks.STONE_BRICK_WALL));
        b.set(f, 3, ridge + 3, -1, Bati.st(Blocks.STONE_BRICK_WALL));
        b.set(f, 2, ridge + 2, -1, Bati.st(Blocks.STONE_BRICK_WALL));
        b.set(f, 4, ridge + 2, -1, Bati.st(Blocks.STONE_BRICK_WALL));
    }

    /** Pierre de chapelle, élimée : mousse et pierre fissurée, en taches. */
    static BlockState chapelStone(Bati b) {
        // Weights out of 20: mossy bricks 7, bricks 6, cracked 3, cobble 2, mossy cobble 2.
        return switch (b.rng.nextInt(20)) {
            case 0, 1, 2, 3, 4, 5, 6 -> Bati.st(Blocks.MOSSY_STONE_BRICKS);
            case 7, 8, 9, 10, 11, 12 -> Bati.st(Blocks.STONE_BRICKS);
            case 13, 14, 15 -> Bati.st(Blocks.CRACKED_STONE_BRICKS);
            case 16, 17 -> Bati.st(Blocks.COBBLESTONE);
            default -> Bati.st(Blocks.MOSSY_COBBLESTONE);
        };
    }

    // -- Débarcadère ----------------------------------------------------

    /**
     * Un débarcadère : la rive la plus proche du point de clic (moins de 48
     * blocs), un quai de pierre et un ponton, la maison du gardien en retrait
     * sur un côté, et, s'il tient de niveau, un étal derrière le quai.
     * {@code grand} : quai et ponton plus longs, plus un entrepôt et une tour
     * de guet là où ils tiennent.
     */
    public static String debarcadere(Bati b, int cx, int cz) {
        // Standard landing stage: calls the full version with grand false.
        return debarcadere(b, cx, cz, false);
    }

    public static String debarcadere(Bati b, int cx, int cz, boolean grand) {
        RandomSource r = b.rng;
        // Rive : le premier bloc d'eau dans les quatre directions.
        Direction toWater = null;
        int best = Integer.MAX_VALUE, sx = 0, sz = 0;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            // Scanning starts at k 0, so a click on water gives a shore one step back from the
            // click in the first direction tried.
            for (int k = 0; k <= 48; k++) {
                int x = cx + d.getStepX() * k, z = cz + d.getStepZ() * k;
                if (b.wet(x, z)) {
                    if (k < best) { best = k; toWater = d; sx = x - d.getStepX(); sz = z - d.getStepZ(); }
                    break;
                }
            }
        }
        // With no water within 48 blocks in any of the four directions, only a message is returned
        // and nothing is written.
        if (toWater == null) return "débarcadère : pas d'eau à moins de 48 blocs";

        b.style = Pieces.Style.random(r);
        // Quai de pierre, puis ponton de 18 (grand : 26).
        Direction side = toWater.getClockWise();
        int tx = toWater.getStepX(), tz = toWater.getStepZ(), px = side.getStepX(), pz = side.getStepZ();
        // hs chooses which side of the quay the house takes; the stall and warehouse use the
        // opposite side (−hs).
        int hs = r.nextBoolean() ? 1 : -1; // côté de la maison le long de la rive
        // The grand quay is 19 wide and its dock 26 long; otherwise 15 and 18.
        int qy = quay(b, sx, sz, toWater, grand ? 9 : 7, 3);
        boolean dock = Pieces.dock(b, sx, sz, toWater, grand ? 26 : 18);

        // Maison du gardien, en retrait de la rive, sur un côté du quai.
        int hw = 7 + 2 * r.nextInt(2), hd = 7 + r.nextInt(2);
        // Example: hd 8 gives a house centre 10 blocks inland and 7 to one side, 8 for grand.
        int back = 6 + hd / 2, off = grand ? 8 : 7;
        Bati.Frame f0 = Bati.Frame.centered(sx - tx * back + px * hs * off,
                sz - tz * back + pz * hs * off, 0, hw, hd, toWater);
        // This check runs after the quay and dock are written, so those stay in b even when this
        // message is returned.
        if (!landOk(b, f0.rect(), 13)) return "débarcadère : la rive est trop pentue ou trop étroite ici";
        // The house height is clamped between qy and qy + 3, so the house never sits below the
        // quay and at most 3 above it.
        int y0 = Math.max(qy, Math.min(qy + 3, b.median(f0.rect())));
        Bati.Frame f = f0.atY(y0);
        b.seat(f, 14);
        int door = Pieces.cottage(b, f, r.nextBoolean() ? 2 : 1);
        // The yard in front of the door is 3 deep.
        yard(b, f, door, 3);

        String extra = "";
        if (grand) {
            // Un entrepôt de l'autre côté du quai, puis une tour de guet du
            // côté de la maison : le premier emplacement qui tient.
            for (int[] o : new int[][]{{4, 17}, {5, 18}, {7, 17}, {4, 20}, {9, 18}, {11, 16}}) {
                Bati.Frame wf0 = Bati.Frame.centered(sx - tx * o[0] - px * hs * o[1],
                        sz - tz * o[0] - pz * hs * o[1], 0, 11, 7, toWater);
                if (!landOk(b, wf0.rect(), 8) || b.overlaps(wf0.rect(), 1)) continue;
                Bati.Frame wf = wf0.atY(Math.max(qy, Math.min(qy + 2, b.median(wf0.rect()))));
                b.seat(wf, 12);
                Pieces.warehouse(b, wf);
                extra += ", entrepôt";
                break;
            }
            // Tower positions use the same test on the house's side. The tower height is the
            // footprint median with no clamp to the quay.
            for (int[] o : new int[][]{{4, 18}, {6, 19}, {8, 18}, {4, 21}}) {
                Bati.Frame tf0 = Bati.Frame.centered(sx - tx * o[0] + px * hs * o[1],
                        sz - tz * o[0] + pz * hs * o[1], 0, 5, 5, toWater);
                if (!landOk(b, tf0.rect(), 8) || b.overlaps(tf0.rect(), 1)) continue;
                Bati.Frame tf = tf0.atY(b.median(tf0.rect()));
                b.seat(tf, 16);
                Pieces.watchTower(b, tf);
                extra += ", tour de guet";
                break;
            }
        }
        // Étal du poissonnier, derrière le quai, s'il tient.
        Bati.Frame st = Bati.Frame.centered(sx - tx * 5 - px * hs * 5, sz - tz * 5 - pz * hs * 5, 0, 4, 3, toWater);
        if (landOk(b, st.rect(), 3) && !b.overlaps(st.rect(), 0)) {
            st = st.atY(b.median(st.rect()));
            b.seat(st, 4);
            Pieces.stall(b, st);
        }
        // Quelques accessoires le long de la rive.
        for (int k : new int[]{-4, -3, 3}) Pieces.props(b, sx - tx + px * k, sz - tz + pz * k);
        b.clearTrees(3);
        b.blend(7);
        // Ruelle : porte de la maison → bas du quai.
        int dxw = f.x(door, -4), dzw = f.z(door, -4);
        b.path(f.x(door, -1), f.z(door, -1), dxw, dzw, 2);
        b.path(dxw, dzw, sx - tx * 3, sz - tz * 3, 2);
        return (grand ? "grand débarcadère (" : "débarcadère (") + b.style.name + ") : quai, maison" + extra + ", "
                + (dock ? "ponton" : "pas de ponton (eau trop peu profonde)");
    }

    // -- Bâtiment isolé -------------------------------------------------

    /** Un type de {@link #BATIMENTS} posé seul au point de clic ; null si le type est inconnu. */
    public static String batiment(Bati b, int cx, int cz, String kind, Direction face) {
        // Names outside BATIMENTS return null before anything is written, so buildPiece's throw is
        // never reached from here.
        if (!Arrays.asList(BATIMENTS).contains(kind)) return null;
        RandomSource r = b.rng;
        b.style = Pieces.Style.random(r);
        int[] dim = dims(kind, r);
        Bati.Frame f0 = Bati.Frame.centered(cx, cz, 0, dim[0], dim[1], face);
        // A lone building sits at its footprint's median height with no clamp, and no landOk or
        // overlap test.
        Bati.Frame f = f0.atY(b.median(f0.rect()));
        int door = buildPiece(b, kind, f);
        // The yard is skipped for fields, ponds and pens, as in the village.
        if (door > Integer.MIN_VALUE && !kind.equals("champ") && !kind.equals("mare") && !kind.equals("enclos"))
            yard(b, f, door, 3);
        b.clearTrees(3);
        b.blend(6);
        if (door > Integer.MIN_VALUE) { // ruelle devant la porte
            int dz = kind.equals("champ") ? -2 : -1;
            // A 6-block path from the row in front of the door, or two rows out for a field.
            b.path(f.x(door, dz), f.z(door, dz), f.x(door, dz - 6), f.z(door, dz - 6), 2);
        }
        // Flowers go three blocks beyond one side and two beyond the other, at row 1 just behind
        // the front.
        Pieces.flowers(b, f.x(-3, 1), f.z(-3, 1), 1);
        Pieces.flowers(b, f.x(dim[0] + 2, 1), f.z(dim[0] + 2, 1), 1);
        return "bâtiment " + kind + " (" + b.style.name + ")";
    }
}
