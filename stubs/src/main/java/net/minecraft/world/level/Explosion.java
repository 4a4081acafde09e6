// Stand-in for Minecraft (net.minecraft.world.level.Explosion): holds only what this mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** A blast: finds the blocks it breaks and hurts the entities near it. */
public class Explosion {
    private final Level level;
    private final Entity source;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, Entity source, double x, double y, double z, float radius, boolean fire, BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.fire = fire;
        this.blockInteraction = blockInteraction;
    }

    public Vec3 center() {
        return new Vec3(x, y, z);
    }

    public float radius() {
        return radius;
    }

    public Entity getDirectSourceEntity() {
        return source;
    }

    public BlockInteraction getBlockInteraction() {
        return blockInteraction;
    }

    public List<BlockPos> getToBlow() {
        return toBlow;
    }

    /** Collects the breakable blocks within the radius and hurts the entities in reach. */
    public void explode() {
        // Breaks every non-air block in the sphere that passes one fixed resistance test, and
        // hurts by distance alone, while Minecraft casts rays of random strength and weighs damage
        // by exposure, with knockback.
        int r = (int) Math.ceil(radius);
        BlockPos c = BlockPos.containing(x, y, z);
        for (int dx = -r; dx <= r; dx++)
            for (int dy = -r; dy <= r; dy++)
                for (int dz = -r; dz <= r; dz++) {
                    if (dx * dx + dy * dy + dz * dz > radius * radius) continue;
                    BlockPos p = c.offset(dx, dy, dz);
                    BlockState s = level.getBlockState(p);
                    if (s.isAir()) continue;
                    float resistance = s.getBlock().getExplosionResistance(s, level, p, this);
                    if ((resistance + 0.3F) * 0.3F < radius * 1.3F) toBlow.add(p);
                }
        double reach = radius * 2.0;
        AABB box = new AABB(x - reach, y - reach, z - reach, x + reach, y + reach, z + reach);
        for (Entity e : level.getEntities(source, box)) {
            double d = Math.sqrt(e.distanceToSqr(x, y, z)) / reach;
            if (d > 1.0) continue;
            float damage = (float) ((1.0 - d) * (1.0 - d) * 7.0 * reach + 1.0) / 2.0F;
            e.hurt(level.damageSources().explosion(this), damage);
        }
    }

    /** Removes the blocks to blow, unless this blast keeps blocks. */
    public void finalizeExplosion(boolean spawnParticles) {
        // Decay and trigger modes only swap in the fluid's block, with no drops, and fire is never
        // lit, while Minecraft treats each mode in its own way.
        if (blockInteraction == BlockInteraction.KEEP) return;
        for (BlockPos p : toBlow) {
            if (blockInteraction == BlockInteraction.DESTROY) level.destroyBlock(p, true, source);
            else level.setBlock(p, level.getFluidState(p).createLegacyBlock(), Block.UPDATE_ALL);
        }
    }

    public enum BlockInteraction {
        KEEP,
        DESTROY,
        DESTROY_WITH_DECAY,
        TRIGGER_BLOCK
    }
}
