/*
 * Computes where a survival player can actually walk inside a dungeon, as a breadth-first flood
 * over feet positions. Each visited node is a position where a two-block-tall body fits and can
 * stand: on support below, on a low block, on a ladder-like block or in water. From each node the
 * search walks, falls, jumps one block, or climbs and swims up or down. It never leaves the union
 * of the given boxes. The result is a set of packed block positions, and near() tests whether a
 * point lies within a small margin of that set.
 */
package com.dornetor.mod.dungeon;

import com.dornetor.mod.faille.LockDoorBlock;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Cartographie ce qui est <b>effectivement</b> accessible dans un donjon, en
 * simulant les d&eacute;placements d'un joueur en mode Survie : la zone o&ugrave;
 * un joueur peut r&eacute;ellement aller.
 */
final class DungeonReach {
    private DungeonReach() {}

    /**
     * Hard cap on the visited set. The search stops expanding once it holds this many positions,
     * so positions still queued are kept but never explored.
     */
    private static final int MAX_NODES = 400_000;
    /**
     * Deepest drop followed from a ledge; a landing more than twelve blocks down is not reached
     * through that edge.
     */
    private static final int MAX_FALL = 12;

    /**
     * Ensemble accessible depuis les {@code starts} (tol&eacute;rance des points de
     * d&eacute;part, qui peuvent flotter jusqu'&agrave; trois blocs au-dessus du sol), limit&eacute; &agrave;
     * l'emprise du donjon.
     */
    static LongOpenHashSet reachable(ServerLevel level, List<BoundingBox> boxes, Collection<BlockPos> starts) {
        // Serves both as the visited set and as the returned result, with positions packed by
        // BlockPos.asLong so membership is a primitive long lookup.
        LongOpenHashSet seen = new LongOpenHashSet();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        // Point de d&eacute;part flottant : on l'abaisse jusqu'au premier endroit o&ugrave; l'on
        // peut se tenir, sans traverser de bloc plein.
        for (BlockPos start : starts) {
            // A start floating at y=70 over a floor whose first standable cell is y=68 is accepted
            // at k=2. A solid block met first stops the descent, and so does a start more than
            // three blocks up, and that start is then dropped.
            for (int k = 0; k <= 3; k++) {
                BlockPos c = start.below(k);
                if (node(level, c)) {
                    if (inside(boxes, c) && seen.add(c.asLong())) queue.add(c);
                    break;
                }
                if (!passable(level, c)) break;
            }
        }

        // Each popped node tries the four horizontal moves, then a vertical climb or swim up, then
        // a one-block descent. A position is enqueued only the first time seen.add accepts it,
        // which keeps each position to a single expansion.
        while (!queue.isEmpty() && seen.size() < MAX_NODES) {
            BlockPos cur = queue.poll();
            // Ladders and water both allow rising straight up, and allow stepping onto a higher
            // neighbour with no headroom check.
            boolean climb = climbable(level, cur) || swim(level, cur);
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos nb = cur.relative(d);
                BlockPos next = null;
                // Neighbour at the same height is standable, so the move is a plain walk.
                if (node(level, nb)) {
                    next = nb;                       // m&ecirc;me niveau : marche
                } else if (passable(level, nb) && passable(level, nb.above())) {
                    // The neighbour has room for the body but nothing to stand on, so the search
                    // scans downward. It lands on the first standable cell and abandons the edge
                    // if it hits a non-passable block first.
                    for (int f = 1; f <= MAX_FALL; f++) {    // chute
                        BlockPos land = nb.below(f);
                        if (node(level, land)) { next = land; break; }
                        if (!passable(level, land)) break;
                    }
                } else if (passable(level, cur.above(2)) && node(level, nb.above())) {
                    next = nb.above();               // saut d'un bloc (2 de hauteur libre)
                }
                // Fallback only when no other move applied: from a ladder or water, the player can
                // climb out onto the block one higher beside.
                if (next == null && climb && node(level, nb.above())) next = nb.above();
                if (next != null && inside(boxes, next) && seen.add(next.asLong())) queue.add(next);
            }
            if (climb) {   // &eacute;chelle / eau : monter droit
                BlockPos up = cur.above();
                if (node(level, up) && inside(boxes, up) && seen.add(up.asLong())) queue.add(up);
            }
            // &eacute;chelle / eau : on peut aussi descendre d'un bloc (descendre
            // d'une &eacute;chelle ou plonger sans sauter).
            BlockPos down = cur.below();
            // The cell below is entered only if it is itself ladder-like or water and still
            // standable, which lets a player descend a ladder or dive one block at a time.
            if ((climbable(level, down) || swim(level, down)) && node(level, down)
                    && inside(boxes, down) && seen.add(down.asLong())) queue.add(down);
        }
        return seen;
    }

    /** Un point est proche de l'ensemble s'il s'en trouve un dans le voisinage &plusmn;1 ou jusqu'&agrave; deux blocs plus bas. */
    static boolean near(LongOpenHashSet reach, BlockPos p) {
        // Scans a 3×3 column footprint at the point's level and the two levels below, 27
        // positions, so a point hovering up to two blocks over reachable ground still counts.
        for (int dy = 0; dy >= -2; dy--)
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++) {
                    if (reach.contains(BlockPos.asLong(p.getX() + dx, p.getY() + dy, p.getZ() + dz))) return true;
                }
        return false;
    }

    private static boolean inside(List<BoundingBox> boxes, BlockPos p) {
        for (BoundingBox b : boxes) if (b.isInside(p)) return true;
        return false;
    }

    /** Case où le corps d'un joueur tient (deux blocs libres) et où l'on peut se tenir (sol en dessous, appui bas, escalade ou eau). */
    private static boolean node(ServerLevel level, BlockPos feet) {
        if (!passable(level, feet) || !passable(level, feet.above())) return false;
        BlockState at = level.getBlockState(feet);
        // Un bloc bas (dalle, tapis…) à hauteur des pieds sert aussi d'appui,
        // sauf les portes et portillons.
        boolean onLow = !(at.getBlock() instanceof DoorBlock) && !(at.getBlock() instanceof FenceGateBlock)
                && !(at.getBlock() instanceof LockDoorBlock) && !at.getCollisionShape(level, feet).isEmpty();
        // Standing requires one of these: a support block underneath, a low collidable block at
        // the feet (not a door, fence gate or LockDoorBlock), a climbable block, or water.
        return support(level, feet.below()) || onLow || climbable(level, feet) || swim(level, feet);
    }

    /** Traversable sans danger : ni lave ni feu ; échelles, portes, portillons et trappes comptent comme libres, le reste seulement si sa forme ne dépasse pas 0,6 bloc. */
    private static boolean passable(ServerLevel level, BlockPos p) {
        BlockState s = level.getBlockState(p);
        // Lava and fire block movement outright, before any shape test.
        if (s.getFluidState().is(FluidTags.LAVA) || s.is(BlockTags.FIRE)) return false;
        if (s.is(BlockTags.CLIMBABLE)) return true;
        if (s.getBlock() instanceof DoorBlock || s.getBlock() instanceof FenceGateBlock
                || s.getBlock() instanceof TrapDoorBlock || s.getBlock() instanceof LockDoorBlock) return true;
        VoxelShape sh = s.getCollisionShape(level, p);
        // For example, a bottom slab (top 0.5) or a carpet is passable, while a full block (1.0)
        // or a fence (1.5) is not.
        return sh.isEmpty() || sh.max(Direction.Axis.Y) <= 0.6;   // air, d&eacute;co basse : pas encombr&eacute;
    }

    /** Surface sur laquelle un joueur peut poser le pied (bloc haut de plus de 0,6 et au plus 1, ni porte ni portillon). */
    private static boolean support(ServerLevel level, BlockPos p) {
        BlockState s = level.getBlockState(p);
        // Porte ou portillon : pas d'appui.
        if (s.getBlock() instanceof DoorBlock || s.getBlock() instanceof FenceGateBlock) {
            return false;
        }
        VoxelShape sh = s.getCollisionShape(level, p);
        // Only blocks topping out in (0.6, 1.0] count. A full block (1.0) supports, a fence (1.5)
        // does not, and a bottom slab (0.5) gives no support from below but can act as a low step
        // at the feet in node().
        return !sh.isEmpty() && sh.max(Direction.Axis.Y) > 0.6 && sh.max(Direction.Axis.Y) <= 1.0;
    }

    /**
     * Ce bloc se gravit (&eacute;chelle, lianes, vigne…). L'eau est trait&eacute;e &agrave; part
     * (voir {@link #swim}).
     */
    private static boolean climbable(ServerLevel level, BlockPos p) {
        return level.getBlockState(p).is(BlockTags.CLIMBABLE);
    }

    /** Eau : on la traverse &agrave; la nage (horizontalement et verticalement), comme &agrave; l'&eacute;chelle. */
    private static boolean swim(ServerLevel level, BlockPos p) {
        return level.getFluidState(p).is(FluidTags.WATER);
    }
}
