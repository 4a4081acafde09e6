/*
 * Works out where a ship plan would sit next to a dock post, as a beacon position plus a
 * horizontal forward direction, by reading the world without changing it. compute and computeWith
 * choose between a stern placement for one anchor and a side placement for two adjacent anchors.
 * The unforced variants rank candidate outward sides with waterScore through outwardOrder, build a
 * frame per side with sternWith or sideWith, and keep the first frame that blocked reports clear.
 * Heights come from waterTop, or fall back to three below the post, which clears the sure flag.
 * outline and inOwnYard reuse a frame to project plan cells into world space.
 */
package com.dornetor.mod.ship;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Calcule le cadre (position de la balise + axe d'avant) d'un plan à partir de la
 * position du poste et des ancres d'appontage, sans rien poser dans le monde.
 */
public final class DockFrames {
    /**
     * Compared with the level's full dimension location string in bow; only in this dimension is
     * the bow turned toward (EXIT_X, EXIT_Z).
     */
    public static final String QUARTIER = "foxdeathmod:quartier2";
    /** Point du quartier vers lequel la proue est tournée. */
    public static final double EXIT_X = 0.5;
    public static final double EXIT_Z = 345.0;

    /** Une ancre de plan résolue : balise en jeu + axe d'avant horizontal. */
    public record Frame(BlockPos dock, Direction facing) {}

    /**
     * Cadre calculé. {@code sure} : l'eau a été trouvée sous la cellule visée ;
     * {@code out} : le côté tourné vers l'extérieur.
     */
    public record Result(Frame frame, boolean sure, Direction out) {
        /**
         * Leaves out as null; sideWith and sternWith always use the three-argument form and fill
         * it with the chosen side.
         */
        public Result(Frame frame, boolean sure) {
            this(frame, sure, null);
        }
    }

    private DockFrames() {}

    /**
     * Returns null for a null level or plan or an empty anchor list; anchors itself must not be
     * null. Only the first two anchors are read. One anchor leads to stern, two or more to side,
     * and side can still return null when those two are not horizontal neighbours.
     */
    public static Result compute(Level lv, BlockPos post, List<BlockPos> anchors, ShipPlans.Plan plan) {
        if (lv == null || plan == null || anchors.isEmpty()) return null;
        return anchors.size() == 1 ? stern(lv, post, anchors.get(0), plan)
                : side(lv, post, anchors.get(0), anchors.get(1), plan);
    }

    /** Comme {@link #compute}, mais avec le côté extérieur imposé. */
    public static Result computeWith(Level lv, BlockPos post, List<BlockPos> anchors, ShipPlans.Plan plan,
                                     Direction out) {
        // Same checks as compute, plus a required outward side; with that side forced, no ranking
        // and no blocked test take place.
        if (lv == null || plan == null || anchors.isEmpty() || out == null) return null;
        if (anchors.size() == 1) return sternWith(lv, post, anchors.get(0), out, plan);
        BlockPos a = anchors.get(0), b = anchors.get(1);
        // Axis from the signs of the X and Z deltas, e.g. a=(10,64,5), b=(11,64,5) gives (1,0,0),
        // EAST. A diagonal or Y-only pair gives no horizontal direction, and the Manhattan check
        // rejects anchors two or more cells apart.
        Direction axis = Direction.fromDelta(Integer.signum(b.getX() - a.getX()), 0, Integer.signum(b.getZ() - a.getZ()));
        if (axis == null || axis.getAxis().isVertical() || Math.abs(b.getX() - a.getX()) + Math.abs(b.getZ() - a.getZ()) != 1)
            return null;
        return sideWith(lv, post, a, b, bow(lv, axis, a), out, plan);
    }

    /**
     * Deux ancres voisines : le navire se place le long du quai, du côté le plus
     * favorable parmi les deux perpendiculaires à l'axe des ancres.
     */
    private static Result side(Level lv, BlockPos post, BlockPos a, BlockPos b, ShipPlans.Plan plan) {
        // Same adjacency test as computeWith.
        Direction axis = Direction.fromDelta(Integer.signum(b.getX() - a.getX()), 0, Integer.signum(b.getZ() - a.getZ()));
        if (axis == null || axis.getAxis().isVertical() || Math.abs(b.getX() - a.getX()) + Math.abs(b.getZ() - a.getZ()) != 1)
            return null;
        // f is the forward direction: the axis itself, or its opposite when bow reverses it.
        Direction f = bow(lv, axis, a);
        Result first = null;
        // The two sides perpendicular to the anchor axis, best waterScore first.
        for (Direction o : outwardOrder(lv, post, List.of(a, b), List.of(axis.getClockWise(), axis.getCounterClockWise()))) {
            Result r = sideWith(lv, post, a, b, f, o, plan);
            // Keeps the top-ranked frame as the fallback. blocked is called with max 1, so it only
            // tests whether any obstruction exists. A clear top-ranked side wins at once; the
            // other side also needs a score of at least 4 out of a possible 11 for two anchors
            // (2+2+1+0.5 each), e.g. both neighbour cells open with no water and no distance term.
            if (first == null) first = r;
            // Un côté libre est retenu s'il est le mieux classé ou s'il a assez d'eau.
            if (blocked(lv, r.frame(), plan, 1).isEmpty()
                    && (r == first || waterScore(lv, post, List.of(a, b), o) >= 4)) return r;
        }
        // May be an obstructed frame; the caller must run blocked itself to find out.
        return first; // aucun côté ne convient : le mieux classé
    }

    /** Le navire le long du quai, côté {@code o} (vers l'extérieur). */
    private static Result sideWith(Level lv, BlockPos post, BlockPos a, BlockPos b,
                                   Direction f, Direction o, ShipPlans.Plan plan) {
        // L'ancre située à l'arrière selon l'axe d'avant.
        BlockPos sA = b.equals(a.relative(f)) ? a : b;
        // sA is a when b lies one step ahead of a along f, otherwise b, so it is always the rear
        // anchor. This loop gathers the local X bounds and groups ladder blocks by local X column,
        // each with its sorted local Z values; the TreeMap keeps the columns in ascending X.
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        Map<Integer, TreeSet<Integer>> ladders = new TreeMap<>();
        for (var en : plan.blocks().entrySet()) {
            BlockPos l = en.getKey();
            minX = Math.min(minX, l.getX());
            maxX = Math.max(maxX, l.getX());
            if (en.getValue().is(Blocks.LADDER)) ladders.computeIfAbsent(l.getX(),
                    k -> new TreeSet<>()).add(l.getZ());
        }
        // plusSide is true when local +X points toward the quay, i.e. opposite the outward side o;
        // e.g. if local +X maps to SOUTH and o is NORTH, ladders are sought on the +X edge.
        BlockPos px = new BlockPos(1, 0, 0).rotate(ShipPlans.rotation(f)); // +X local en coordonnées monde
        boolean plusSide = Direction.fromDelta(px.getX(), 0, px.getZ()) == o.getOpposite();
        // Colonne d'échelle la plus excentrée du côté du quai ; à défaut, le
        // symétrique d'une échelle de l'autre bord, sinon le bord lui-même.
        double mid = (minX + maxX) / 2.0;
        // Takes the outermost ladder column strictly beyond the centre on the quay side. Example:
        // minX=-3, maxX=3, mid=0, ladders at x=-2 and x=2, plusSide gives col=2; a column exactly
        // at mid never qualifies.
        Integer col = null;
        for (int x : ladders.keySet())
            if (plusSide ? (x > mid && (col == null || x > col))
                    : (x < mid && (col == null || x < col))) col = x;
        // z0 is the smallest local Z of the chosen ladder column, so the frontmost ladder block
        // reaches the quay.
        int xl, z0;
        if (col != null) { xl = col; z0 = ladders.get(col).first(); }
        else if (!ladders.isEmpty()) {
            // Mirrors the outermost ladder of the other edge across the centre: with minX=-3 and
            // maxX=3, other=-2 gives xl=2. Without any ladder, the quay-side edge column at the
            // pivot's Z is used.
            int other = plusSide ? ladders.keySet().iterator().next() : ((TreeMap<Integer, ?>) ladders).lastKey();
            xl = minX + maxX - other; z0 = ladders.get(other).first();
        } else { xl = plusSide ? maxX : minX; z0 = plan.pivot().getZ(); }
        // La cellule contre le quai où l'échelle doit arriver.
        BlockPos ladderWorld = sA.relative(o);
        // waterTop scans this cell from two above the first anchor down to ten below it.
        int wy = waterTop(lv, ladderWorld, a.getY());
        boolean sure = wy != Integer.MIN_VALUE;
        // Without water the frame still gets a height, but sure is false so callers can tell.
        if (!sure) wy = post.getY() - 3; // pas d'eau trouvée : hauteur par défaut
        // L'échelle tombe sur la surface de l'eau de cette cellule.
        BlockPos rel = new BlockPos(xl, 0, z0).rotate(ShipPlans.rotation(f));
        // Shifts the origin so the rotated local (xl, 0, z0) lands on ladderWorld; e.g.
        // ladderWorld x=100, z=50 and rel (2,0,-1) give origin x=98, z=51, at the water surface
        // height.
        BlockPos origin = new BlockPos(ladderWorld.getX() - rel.getX(), wy, ladderWorld.getZ() - rel.getZ());
        // The facing stays f while out records the side that was used.
        return new Result(new Frame(virtualDock(origin, f), f), sure, o);
    }

    /** Une seule ancre : la poupe contre l'ancre, du côté le plus favorable. */
    private static Result stern(Level lv, BlockPos post, BlockPos a, ShipPlans.Plan plan) {
        // With one anchor, all four compass sides are candidates, best score first.
        Result first = null;
        for (Direction o : outwardOrder(lv, post, List.of(a), List.of(Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST))) {
            Result r = sternWith(lv, post, a, o, plan);
            if (first == null) first = r;
            // A later side needs a score of at least 2 out of the 5.5 possible for one anchor.
            if (blocked(lv, r.frame(), plan, 1).isEmpty() && (r == first || waterScore(lv, post, List.of(a), o) >= 2)) return r;
        }
        return first;
    }

    private static Result sternWith(Level lv, BlockPos post, BlockPos a, Direction o, ShipPlans.Plan plan) {
        int zMin = Integer.MAX_VALUE;
        // zMin is the lowest local Z, the stern row; it stays MAX_VALUE for a plan without blocks.
        for (BlockPos l : plan.blocks().keySet()) zMin = Math.min(zMin, l.getZ());
        // The same cell that waterTop reads on the next line.
        BlockPos sternWorld = a.relative(o, 1); // la cellule juste contre l'ancre
        int wy = waterTop(lv, a.relative(o), a.getY());
        boolean sure = wy != Integer.MIN_VALUE;
        if (!sure) wy = post.getY() - 3; // pas d'eau trouvée : hauteur par défaut
        // La poupe (x du pivot, z min) tombe sur cette cellule.
        BlockPos rel = new BlockPos(plan.pivot().getX(), 0, zMin).rotate(ShipPlans.rotation(o));
        // Rotated by o, so the ship faces away from the anchor with its stern row, at the pivot's
        // X, on sternWorld.
        BlockPos origin = new BlockPos(sternWorld.getX() - rel.getX(), wy, sternWorld.getZ() - rel.getZ());
        return new Result(new Frame(virtualDock(origin, o), o), sure, o);
    }

    /** Position de la balise correspondant à l'origine du plan posé. */
    static BlockPos virtualDock(BlockPos origin, Direction f) {
        // Beacon = origin raised 3, one step against f, then shifted by the rotated (2,0,0), since
        // the rotated (-2,0,0) is subtracted. outline undoes the raise with dock Y minus 3.
        BlockPos r = new BlockPos(-2, 0, 0).rotate(ShipPlans.rotation(f));
        return origin.above(3).relative(f, -1).subtract(r);
    }

    /** Vrai si {@code pos} est un emplacement de canon d'un poste appartenant au joueur. */
    public static boolean inOwnYard(Player p, BlockPos pos) {
        // Client-side levels always answer false. Docks near the position with 64 passed to the
        // registry are examined; those without an owner, owned by someone else, or without a
        // resolvable plan are skipped. Each cannon slot is projected through that dock's frame,
        // and the first exact match returns true.
        if (!(p.level() instanceof ServerLevel lv)) return false;
        for (ShipDockBlockEntity be : DockRegistry.around(lv, pos.getX() + 0.5, pos.getZ() + 0.5, 64)) {
            if (be.owner == null || !be.owner.equals(p.getUUID()) || be.plan() == null) continue;
            ShipPlans.Plan plan = ShipPlans.get(be.plan());
            if (plan == null) continue;
            Frame fr = be.frame(plan);
            for (BlockPos local : plan.cannons().keySet())
                if (ShipPlans.toWorld(fr.dock(), fr.facing(), local).equals(pos)) return true;
        }
        return false;
    }

    /**
     * Les positions du plan posé occupées par un bloc qui ne serait pas remplacé
     * (ni air, ni eau, ni remplaçable, ni déjà le bon bloc), au plus {@code max}.
     */
    public static List<BlockPos> blocked(Level lv, Frame fr, ShipPlans.Plan plan, int max) {
        // Stops once out reaches max, so max 1 works as a yes/no test; max of zero or less still
        // returns at most one position.
        List<BlockPos> out = new ArrayList<>();
        for (var en : plan.blocks().entrySet()) {
            BlockPos w = ShipPlans.toWorld(fr.dock(), fr.facing(), en.getKey());
            BlockState cur = lv.getBlockState(w);
            // A cell already holding the target block counts as free, whatever its state.
            if (cur.isAir() || cur.is(Blocks.WATER) || cur.canBeReplaced() || cur.is(en.getValue().getBlock())) continue;
            out.add(w);
            if (out.size() >= max) break;
        }
        return out;
    }

    private static List<Direction> outwardOrder(Level lv, BlockPos post, List<BlockPos> anchors, List<Direction> sides) {
        // Copied because the callers pass immutable List.of lists. Reversed comparator arguments
        // give descending scores; the stable sort keeps ties in the given order, e.g. clockwise
        // before counter-clockwise. Scores are recomputed on each comparison.
        List<Direction> l = new ArrayList<>(sides);
        // Tri par score d'eau décroissant.
        l.sort((p, q) -> Double.compare(waterScore(lv, post, anchors, q), waterScore(lv, post, anchors, p)));
        return l;
    }

    /** Score d'un côté : espace libre, eau en dessous et éloignement du poste. */
    private static double waterScore(Level lv, BlockPos post, List<BlockPos> anchors, Direction o) {
        // Per anchor: +2 if the outward neighbour is open, +2 if the cell below it is open, +1 for
        // water one or two below it, then ±0.5 by the sign of the anchor's offset from the post
        // projected on o. Example: anchor three east of the post with o=EAST adds +0.5; with
        // o=WEST it subtracts 0.5.
        double s = 0;
        for (BlockPos an : anchors) {
            BlockPos n = an.relative(o);
            if (open(lv, n)) s += 2;
            if (open(lv, n.below())) s += 2;
            if (lv.getFluidState(n.below()).is(FluidTags.WATER) || lv.getFluidState(n.below(2)).is(FluidTags.WATER))
                s += 1;
            // Léger bonus si le côté s'éloigne du poste, malus s'il s'en rapproche.
            s += 0.5 * Math.signum((an.getX() - post.getX()) * o.getStepX() + (an.getZ() - post.getZ()) * o.getStepZ());
        }
        return s;
    }

    /** Un bloc sans collision, ou de l'eau dans un bloc non solide. */
    private static boolean open(Level lv, BlockPos p) {
        // Water counts only in a non-solid block, so a waterlogged solid block with collision is
        // not open.
        BlockState s = lv.getBlockState(p);
        return s.getCollisionShape(lv, p).isEmpty() || (lv.getFluidState(p).is(FluidTags.WATER) && !s.isSolid());
    }

    /**
     * Sens de l'avant le long de l'axe. Dans le quartier, la proue est tournée vers
     * le point ({@link #EXIT_X}, {@link #EXIT_Z}) ; ailleurs l'axe est gardé tel quel.
     */
    private static Direction bow(Level lv, Direction axis, BlockPos a) {
        // Outside that dimension the forward direction just follows the a-to-b order of the
        // anchors.
        if (!QUARTIER.equals(lv.dimension().location().toString())) return axis;
        // Keeps the axis when it points toward the exit point. Example: a at z=300 with axis SOUTH
        // gives ez=44.5 and a positive dot product, so SOUTH is kept; NORTH would be flipped.
        double ex = EXIT_X - (a.getX() + 0.5), ez = EXIT_Z - (a.getZ() + 0.5);
        return (axis.getStepX() * ex + axis.getStepZ() * ez >= 0) ? axis : axis.getOpposite();
    }

    /** La surface de l'eau dans la colonne {@code col}, {@code MIN_VALUE} si aucune. */
    private static int waterTop(Level lv, BlockPos col, int fromY) {
        // Thirteen levels, top down; returns the first water block whose block above is not water,
        // i.e. the highest surface in range.
        for (int y = fromY + 2; y >= fromY - 10; y--) {
            BlockPos p = new BlockPos(col.getX(), y, col.getZ());
            if (lv.getFluidState(p).is(FluidTags.WATER) && !lv.getFluidState(p.above()).is(FluidTags.WATER)) return y;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Le tracé au sol du plan posé : {@code [contour, échelles]}, une hauteur au-dessus
     * de la ligne de flottaison.
     */
    public static List<List<BlockPos>> outline(Frame fr, ShipPlans.Plan plan) {
        // Keys drop Y, so blocks stacked in one column become a single cell.
        Set<Long> cells = new HashSet<>(), lad = new HashSet<>();
        // Stays 0 when the plan has no blocks.
        int y = 0;
        for (var en : plan.blocks().entrySet()) {
            BlockPos w = ShipPlans.toWorld(fr.dock(), fr.facing(), en.getKey());
            // Same value on every pass: dock Y minus 3 is the origin height that virtualDock
            // raised by 3.
            y = fr.dock().getY() - 3;
            long k = BlockPos.asLong(w.getX(), 0, w.getZ());
            cells.add(k);
            if (en.getValue().is(Blocks.LADDER)) lad.add(k);
        }
        List<BlockPos> edge = new ArrayList<>(), ladders = new ArrayList<>();
        for (long k : cells) {
            int x = BlockPos.getX(k), z = BlockPos.getZ(k);
            // A border cell lacks at least one of its four neighbours. Ladder cells always go to
            // the ladder list, even interior ones, and never to the edge list. Hash-set iteration
            // makes both lists unordered.
            boolean border = !cells.contains(BlockPos.asLong(x + 1, 0, z)) || !cells.contains(BlockPos.asLong(x - 1, 0, z))
                    || !cells.contains(BlockPos.asLong(x, 0, z + 1)) || !cells.contains(BlockPos.asLong(x, 0, z - 1));
            if (lad.contains(k)) ladders.add(new BlockPos(x, y + 1, z));
            else if (border) edge.add(new BlockPos(x, y + 1, z));
        }
        // Both inner lists are placed one block above the origin height.
        return List.of(edge, ladders);
    }
}
