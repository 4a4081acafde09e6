// Stand-in for Minecraft (net.minecraft.world.entity.projectile.ThrowableProjectile): holds only what this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
    }

    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, LivingEntity shooter, Level level) {
        this(type, level);
        setPos(shooter.getX(), shooter.getEyeY() - 0.1, shooter.getZ());
        setOwner(shooter);
    }

    protected double getDefaultGravity() {
        return 0.03;
    }

    /** Flies along its motion, hits what ProjectileUtil finds on the way, and falls by its gravity. */
    @Override
    public void tick() {
        super.tick();
        // This never reports blocks, so a throwable flies through walls here; Minecraft's also hit
        // blocks.
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hit.getType() != HitResult.Type.MISS) {
            onHit(hit);
        }
        if (isRemoved()) {
            return;
        }
        Vec3 m = getDeltaMovement();
        setPos(getX() + m.x, getY() + m.y, getZ() + m.z);
        updateRotation();
        double drag = isInWater() ? 0.8 : 0.99;
        setDeltaMovement(m.x * drag, m.y * drag - (isNoGravity() ? 0.0 : getDefaultGravity()), m.z * drag);
    }
}
