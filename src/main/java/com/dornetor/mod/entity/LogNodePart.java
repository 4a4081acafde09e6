/*
 * A hitbox part owned by a LogNodeEntity. It blocks, can be picked and takes hits only while the
 * owner's variant is lying and the owner is visible. Any damage it receives is passed straight to
 * the owner. It has no synced data and no save data, and it is never saved, so it exists only
 * alongside its owner.
 */
package com.dornetor.mod.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.neoforged.neoforge.entity.PartEntity;

/** Hitbox du tronc couché : collision et dégâts relayés au propriétaire. */
public class LogNodePart extends PartEntity<LogNodeEntity> {

    private final EntityDimensions size;

    public LogNodePart(LogNodeEntity parent, float w, float h) {
        super(parent);
        // The size is fixed at construction, and the part cannot be resized later.
        this.size = EntityDimensions.scalable(w, h);
        // This must run after size is assigned, because getDimensions returns size. Called
        // earlier, it would read null and the bounding box would not match w × h.
        this.refreshDimensions();
    }

    /** Hitbox inerte tant que le tronc est debout ou caché. */
    private boolean active() {
        // Both conditions are read from the owner on every call, so the hitbox switches on and off
        // with the owner's state without any syncing of its own.
        return getParent().getVariant().lying() && !getParent().isInvisible();
    }

    @Override protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder b) {}
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}

    @Override public boolean isPickable() { return active(); }
    @Override public boolean canBeCollidedWith() { return active(); }
    // Les attaques qui atteignent la hitbox appellent hurt() sur la part :
    // on relaie au propriétaire.
    @Override public boolean hurt(DamageSource src, float amount) {
        // Returns the owner's result, so the attacker sees the hit as landing on the owner.
        return getParent().hurt(src, amount);
    }
    /**
     * Treats the owner as the same entity as this part.
     */
    @Override public boolean is(Entity e) { return this == e || getParent() == e; }
    @Override public EntityDimensions getDimensions(Pose pose) { return size; }
    @Override public boolean shouldBeSaved() { return false; }
}
