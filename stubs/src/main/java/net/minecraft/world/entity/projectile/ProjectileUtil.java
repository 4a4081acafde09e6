// Stand-in for Minecraft (net.minecraft.world.entity.projectile.ProjectileUtil): holds only what this mod calls.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /** The nearest entity whose box the segment from start to end crosses, within maxDistSq (0 = no limit). */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 start, Vec3 end, AABB box,
            Predicate<Entity> filter, double maxDistSq) {
        double best = maxDistSq <= 0 ? Double.MAX_VALUE : maxDistSq;
        Entity found = null;
        Vec3 at = null;
        for (Entity e : shooter.level().getEntities(shooter, box, filter)) {
            AABB eb = e.getBoundingBox().inflate(e.getPickRadius());
            Optional<Vec3> hit = eb.contains(start) ? Optional.of(start) : eb.clip(start, end);
            if (hit.isPresent()) {
                double d = start.distanceToSqr(hit.get());
                if (d < best) {
                    best = d;
                    found = e;
                    at = hit.get();
                }
            }
        }
        return found == null ? null : new EntityHitResult(found, at);
    }

    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 start, Vec3 end, AABB box,
            Predicate<Entity> filter, float inflate) {
        double best = Double.MAX_VALUE;
        Entity found = null;
        Vec3 at = null;
        for (Entity e : level.getEntities(projectile, box, filter)) {
            AABB eb = e.getBoundingBox().inflate(inflate);
            Optional<Vec3> hit = eb.clip(start, end);
            if (hit.isPresent()) {
                double d = start.distanceToSqr(hit.get());
                if (d < best) {
                    best = d;
                    found = e;
                    at = hit.get();
                }
            }
        }
        return found == null ? null : new EntityHitResult(found, at);
    }

    public static HitResult getHitResultOnMoveVector(Entity projectile, Predicate<Entity> filter) {
        Vec3 motion = projectile.getDeltaMovement();
        Vec3 start = projectile.position();
        Vec3 end = start.add(motion);
        EntityHitResult hit = getEntityHitResult(projectile.level(), projectile, start, end,
                projectile.getBoundingBox().expandTowards(motion).inflate(1.0), filter, 0.3F);
        if (hit != null) {
            return hit;
        }
        // Only entities are checked, so a block never stops the projectile; Minecraft clips
        // against blocks first.
        return BlockHitResult.miss(end, Direction.getNearest(motion.x, motion.y, motion.z), BlockPos.containing(end));
    }

    public static void rotateTowardsMovement(Entity projectile, float rotationSpeed) {
        Vec3 m = projectile.getDeltaMovement();
        if (m.lengthSqr() == 0.0) {
            return;
        }
        double h = Math.sqrt(m.x * m.x + m.z * m.z);
        float yRot = (float) (Math.atan2(m.z, m.x) * 180.0 / Math.PI) + 90.0F;
        float xRot = (float) (Math.atan2(h, m.y) * 180.0 / Math.PI) - 90.0F;
        // The angle difference is not wrapped, so a turn across ±180 degrees swings the long way;
        // Minecraft turns the short way.
        projectile.setXRot(projectile.xRotO + (xRot - projectile.xRotO) * rotationSpeed);
        projectile.setYRot(projectile.yRotO + (yRot - projectile.yRotO) * rotationSpeed);
    }
}
