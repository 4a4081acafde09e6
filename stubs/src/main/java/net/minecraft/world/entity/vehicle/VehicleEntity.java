// Stand-in for Minecraft (net.minecraft.world.entity.vehicle.VehicleEntity): holds only what this mod calls.
package net.minecraft.world.entity.vehicle;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

public abstract class VehicleEntity extends net.minecraft.world.entity.Entity {
    private float damage;

    public VehicleEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    public float getDamage() {
        return damage;
    }

    public void setDamage(float damage) {
        this.damage = damage;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || isRemoved() || isInvulnerableTo(source)) {
            return false;
        }
        markHurt();
        setDamage(getDamage() + amount * 10.0F);
        if (getDamage() > 40.0F) {
            // Removes it with no drop; Minecraft drops getDropItem here, and lets a creative
            // player remove it at once.
            discard();
        }
        return true;
    }

    protected abstract Item getDropItem();
}
