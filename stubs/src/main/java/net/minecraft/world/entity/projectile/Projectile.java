// Stand-in for Minecraft (net.minecraft.world.entity.projectile.Projectile): holds only what this mod calls.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Projectile extends Entity {
    private UUID ownerUUID;
    private Entity cachedOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(Entity owner) {
        this.cachedOwner = owner;
        this.ownerUUID = owner == null ? null : owner.getUUID();
    }

    public Entity getOwner() {
        // The saved owner UUID is never looked up, so this gives null after loading; Minecraft
        // finds the owner by that UUID on the server.
        return cachedOwner != null && !cachedOwner.isRemoved() ? cachedOwner : null;
    }

    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        double len = Math.sqrt(x * x + y * y + z * z);
        if (len < 1.0E-7) {
            return;
        }
        double dx = x / len + random.nextGaussian() * 0.0075 * inaccuracy;
        double dy = y / len + random.nextGaussian() * 0.0075 * inaccuracy;
        double dz = z / len + random.nextGaussian() * 0.0075 * inaccuracy;
        setDeltaMovement(dx * velocity, dy * velocity, dz * velocity);
        double h = Math.sqrt(dx * dx + dz * dz);
        setYRot((float) (Math.atan2(dx, dz) * 180.0 / Math.PI));
        setXRot((float) (Math.atan2(dy, h) * 180.0 / Math.PI));
        yRotO = getYRot();
        xRotO = getXRot();
    }

    protected void onHit(HitResult result) {
        if (result.getType() == HitResult.Type.ENTITY) {
            onHitEntity((EntityHitResult) result);
        } else if (result.getType() == HitResult.Type.BLOCK) {
            onHitBlock((BlockHitResult) result);
        }
    }

    protected void onHitEntity(EntityHitResult result) {
    }

    protected void onHitBlock(BlockHitResult result) {
    }

    protected boolean canHitEntity(Entity target) {
        if (!target.canBeHitByProjectile()) {
            return false;
        }
        Entity owner = getOwner();
        // Here the owner itself can never be hit; Minecraft allows that once the projectile has
        // left its owner.
        return owner == null || !owner.isPassengerOfSameVehicle(target) && owner != target;
    }

    protected void updateRotation() {
        Vec3 m = getDeltaMovement();
        double h = Math.sqrt(m.x * m.x + m.z * m.z);
        setXRot((float) (Math.atan2(m.y, h) * 180.0 / Math.PI));
        setYRot((float) (Math.atan2(m.x, m.z) * 180.0 / Math.PI));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (ownerUUID != null) {
            // Stored as a string here; Minecraft writes the UUID with putUUID.
            tag.putString("Owner", ownerUUID.toString());
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Owner")) {
            ownerUUID = UUID.fromString(tag.getString("Owner"));
        }
    }
}
