package com.dornetor.mod.ship;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Node graph over the standable surfaces of the ship (ship-local positions).
 *  Edges: horizontal steps (up/down one block) | down through a hatch or along
 *  a ladder | from a ladder foot up to the surface beside the ladder top. */
public final class ShipNav {

    /** Block with a non-empty collision shape. */
    static boolean solid(BlockState s) {
        return s != null && !s.isAir()
                && !s.getCollisionShape(net.minecraft.world.level.EmptyBlockGetter.INSTANCE,
                        BlockPos.ZERO).isEmpty();
    }

    static boolean clear(BlockState s) {
        return s == null || s.isAir()
                || s.getBlock() instanceof net.minecraft.world.level.block.LadderBlock
                || s.getCollisionShape(net.minecraft.world.level.EmptyBlockGetter.INSTANCE,
                        BlockPos.ZERO).isEmpty()
                // OPEN trapdoor = passage (the hatch).
                || (s.getBlock() instanceof net.minecraft.world.level.block.TrapDoorBlock
                        && s.getValue(net.minecraft.world.level.block.TrapDoorBlock.OPEN));
    }

    static boolean standable(java.util.Map<BlockPos, BlockState> b, BlockPos p) {
        // Standfläche = solider Boden mit Freiraum (2 Blöcke) darüber.
        return solid(b.get(p)) && clear(b.get(p.above())) && clear(b.get(p.above(2)));
    }

    final java.util.Map<BlockPos, java.util.List<BlockPos>> graph = new java.util.HashMap<>();

    /** Graph per ship, rebuilt only when the block count or blocksVersion changes. */
    private final static java.util.Map<ShipEntity, Object[]> CACHE = new java.util.WeakHashMap<>();

    public static ShipNav of(ShipEntity ship) {
        Object[] c = CACHE.get(ship);
        int key = ship.blocks.size() + ship.blocksVersion * 100000;
        if (c == null || (int) c[0] != key) {
            c = new Object[] { key, build(ship.blocks) };
            CACHE.put(ship, c);
        }
        return (ShipNav) c[1];
    }

    /** Builds the graph from all standable blocks of the ship. */
    static ShipNav build(java.util.Map<BlockPos, BlockState> b) {
        ShipNav n = new ShipNav();
        for (BlockPos p : b.keySet()) if (standable(b, p)) n.graph.put(p.immutable(), new java.util.ArrayList<>());
        for (BlockPos p : n.graph.keySet()) {
            java.util.List<BlockPos> out = n.graph.get(p);
            for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL)
                for (int dy = -1; dy <= 1; dy++) {
                    BlockPos q = p.relative(d).above(dy);
                    if (!n.graph.containsKey(q)) continue;
                    if (dy == 1 && !clear(b.get(p.above(3)))) continue;   // oben enger
                    if (dy == -1 && !clear(b.get(q.above(3)))) continue;
                    out.add(q);
                }
        }
        // Hatch or ladder: link down to the first node 2..8 blocks below, unless solid ground is in the way.
        for (BlockPos p : new java.util.ArrayList<>(n.graph.keySet())) {
            BlockState s = b.get(p);
            boolean hatch = s != null
                            && (s.getBlock() instanceof net.minecraft.world.level.block.TrapDoorBlock
                             || s.is(net.minecraft.tags.BlockTags.TRAPDOORS));
            boolean ladderAbove = b.get(p.above()) != null
                            && b.get(p.above()).getBlock() instanceof net.minecraft.world.level.block.LadderBlock;
            if (!hatch && !ladderAbove) continue;
            for (int k = 2; k <= 8; k++) {
                BlockPos q = p.below(k);
                if (n.graph.containsKey(q)) { link(n, p, q); break; }
                BlockState qs = b.get(q);
                if (qs != null && solid(qs) && !(qs.getBlock() instanceof net.minecraft.world.level.block.TrapDoorBlock)) break;
            }
        }
        // Leiter -> erhöhte Fläche an den Sprossen andocken: Einstieg = Standfläche
        // direkt neben dem Leiter-TOP, höher als die Ausgangsfläche.
        for (BlockPos p : new java.util.ArrayList<>(n.graph.keySet())) {
            for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
                BlockPos l = p.above().relative(d);
                if (b.get(l) == null || !(b.get(l).getBlock() instanceof net.minecraft.world.level.block.LadderBlock)) continue;
                int top = 1;
                while (b.get(l.above(top)) != null && b.get(l.above(top)).getBlock() instanceof net.minecraft.world.level.block.LadderBlock) top++;
                for (int k = top - 1; k <= top + 1; k++) {          // Sprossen-Top ±1 toleriert
                    BlockPos q = p.above(k);
                    for (net.minecraft.core.Direction d2 : net.minecraft.core.Direction.Plane.HORIZONTAL) {
                        BlockPos q2 = q.relative(d2);
                        if (n.graph.containsKey(q2) && q2.getY() > p.getY() + 1) { link(n, p, q2); break; }
                    }
                }
            }
        }
        return n;
    }

    private static void link(ShipNav n, BlockPos a, BlockPos b) {
        if (!n.graph.get(a).contains(b)) n.graph.get(a).add(b);
        if (!n.graph.get(b).contains(a)) n.graph.get(b).add(a);
    }

    /** Nächster Knoten (Vertikal überwiegt, Etagen-sicher). */
    public BlockPos nearest(net.minecraft.world.phys.Vec3 local) {
        BlockPos best = null; double bd = Double.MAX_VALUE;
        for (BlockPos p : graph.keySet()) {
            double dx = p.getX() - local.x, dy = (p.getY() + 1 - local.y) * 2.5, dz = p.getZ() - local.z;
            double d = dx * dx + dy * dy + dz * dz;
            if (d < bd) { bd = d; best = p; }
        }
        return best;
    }

    /** Knotenpfad (schiffslokale Positionen, oben = darauf gehen) oder leer. */
    public java.util.List<net.minecraft.world.phys.Vec3> path(BlockPos from, BlockPos to) {
        java.util.List<net.minecraft.world.phys.Vec3> out = new java.util.ArrayList<>();
        if (from == null || to == null || !graph.containsKey(from) || !graph.containsKey(to)) return out;
        java.util.Map<BlockPos, BlockPos> prev = new java.util.HashMap<>();
        java.util.ArrayDeque<BlockPos> q = new java.util.ArrayDeque<>();
        q.add(from); prev.put(from, from);
        while (!q.isEmpty()) {
            BlockPos p = q.poll();
            if (p.equals(to)) break;
            for (BlockPos nb : graph.get(p)) if (!prev.containsKey(nb)) { prev.put(nb, p); q.add(nb); }
        }
        if (!prev.containsKey(to)) return out;
        java.util.List<BlockPos> rev = new java.util.ArrayList<>();
        for (BlockPos p = to; !p.equals(from); p = prev.get(p)) rev.add(p);
        for (int i = rev.size() - 1; i >= 0; i--)
            out.add(new net.minecraft.world.phys.Vec3(rev.get(i).getX(), rev.get(i).getY() + 1, rev.get(i).getZ()));
        return out;
    }

    /** Punkt unter Deck (Bauch): möglichst tiefer Graphknoten, gewichtet zur Schiffsmitte. */
    public BlockPos holdSpot(int holdFloor, int deckFloor) {
        BlockPos best = null; double bd = Double.MAX_VALUE;
        double cx = 0, cz = 0; int n = 0;       // Schiffsmitte (ungewichtet)
        for (BlockPos p : graph.keySet()) { cx += p.getX(); cz += p.getZ(); n++; }
        if (n == 0) return null;
        cx /= n; cz /= n;
        for (BlockPos p : graph.keySet()) {
            if (p.getY() >= deckFloor) continue;          // Bauch, nicht Deck
            double d = (p.getY() - holdFloor) * 6 + Math.hypot(p.getX() - cx, p.getZ() - cz);
            if (d < bd) { bd = d; best = p; }
        }
        return best;
    }

    /** Knoten an der Bordwand auf Deck-Ebene, nahe der Z-Position von near. */
    public BlockPos railSpot(int deckY, net.minecraft.world.phys.Vec3 near) {
        BlockPos best = null; double bd = -Double.MAX_VALUE;
        for (BlockPos p : graph.keySet()) {
            if (p.getY() < deckY - 1) continue;
            double edge = Math.abs(p.getX()) * 3 - Math.abs(p.getZ() - near.z) - Math.abs(p.getY() - deckY) * 4;
            if (edge > bd) { bd = edge; best = p; }
        }
        return best;
    }
}
