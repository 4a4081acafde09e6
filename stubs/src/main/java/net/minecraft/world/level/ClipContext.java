// Stand-in for Minecraft (net.minecraft.world.level.ClipContext): holds only what this mod calls.
package net.minecraft.world.level;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A ray from one point to another, and what it may hit on the way. */
public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;
    private final CollisionContext collisionContext;

    /**
     * The entity is ignored and an empty collision context is used, while Minecraft builds the
     * context from the entity.
     */
    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this(from, to, block, fluid, CollisionContext.empty());
    }

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext collisionContext) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.collisionContext = collisionContext;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    /** The first block (or fluid, when asked) along the ray, or a miss at its end. */
    BlockHitResult clip(BlockGetter level) {
        // Tests only cells sampled every 0.05 along the ray, plus their neighbours, against each
        // shape's outer box, while Minecraft walks each crossed block and clips its exact shape.
        Vec3 d = to.subtract(from);
        double length = d.length();
        Set<BlockPos> cells = new LinkedHashSet<>();
        int steps = Math.max(1, (int) Math.ceil(length / 0.05));
        for (int i = 0; i <= steps; i++) {
            Vec3 p = from.add(d.scale((double) i / steps));
            BlockPos c = BlockPos.containing(p.x, p.y, p.z);
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++)
                    for (int dz = -1; dz <= 1; dz++) cells.add(c.offset(dx, dy, dz));
        }
        BlockHitResult best = null;
        double bestSq = Double.MAX_VALUE;
        for (BlockPos pos : cells) {
            BlockState state = level.getBlockState(pos);
            VoxelShape shape = block.get(state, level, pos, collisionContext);
            BlockHitResult hit = shape.isEmpty() ? null : hit(shape.bounds().move(pos.getX(), pos.getY(), pos.getZ()), pos);
            FluidState fs = level.getFluidState(pos);
            // A fluid is tried only where no block shape was hit in that cell, while Minecraft
            // clips both and keeps the nearer hit.
            if (hit == null && fluid.canPick(fs)) {
                hit = hit(new AABB(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + fs.getHeight(level, pos), pos.getZ() + 1), pos);
            }
            if (hit != null) {
                double sq = hit.getLocation().distanceToSqr(from);
                if (sq < bestSq) {
                    bestSq = sq;
                    best = hit;
                }
            }
        }
        if (best != null) return best;
        return BlockHitResult.miss(to, Direction.getNearest(d.x, d.y, d.z), BlockPos.containing(to.x, to.y, to.z));
    }

    private BlockHitResult hit(AABB box, BlockPos pos) {
        Optional<Vec3> at = box.clip(from, to);
        if (at.isEmpty()) return null;
        Vec3 v = at.get();
        double e = 1.0E-4;
        Direction face;
        if (Math.abs(v.x - box.minX) < e) face = Direction.WEST;
        else if (Math.abs(v.x - box.maxX) < e) face = Direction.EAST;
        else if (Math.abs(v.y - box.minY) < e) face = Direction.DOWN;
        else if (Math.abs(v.y - box.maxY) < e) face = Direction.UP;
        else if (Math.abs(v.z - box.minZ) < e) face = Direction.NORTH;
        else face = Direction.SOUTH;
        return new BlockHitResult(v, face, pos, false);
    }

    public enum Block {
        COLLIDER,
        OUTLINE,
        VISUAL,
        FALLDAMAGE_RESETTING;

        VoxelShape get(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return switch (this) {
                case COLLIDER, FALLDAMAGE_RESETTING -> state.getCollisionShape(level, pos, context);
                case OUTLINE -> state.getShape(level, pos, context);
                case VISUAL -> state.getVisualShape(level, pos, context);
            };
        }
    }

    public enum Fluid {
        NONE,
        SOURCE_ONLY,
        ANY,
        WATER;

        public boolean canPick(FluidState state) {
            return switch (this) {
                case NONE -> false;
                case SOURCE_ONLY -> state.isSource();
                case ANY -> !state.isEmpty();
                case WATER -> !state.isEmpty() && state.getType().family().equals("water");
            };
        }
    }
}
