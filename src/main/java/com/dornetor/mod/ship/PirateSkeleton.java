/*
 * A skeleton used as pirate crew. It never burns in sunlight, never despawns at a distance and
 * neither pushes nor is pushed. A synced stride value drives its walk animation, and every
 * rotation is clamped to finite, bounded values around each tick.
 */
package com.dornetor.mod.ship;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.level.Level;

/** Squelette de navire pirate : pas de feu au soleil, et une foulée
 *  synchronisée qui pilote l'animation de marche. */
public class PirateSkeleton extends Skeleton {
    /**
     * The stride value is registered in `defineSynchedData` so the server can send it to clients.
     */
    private static final EntityDataAccessor<Float> STRIDE =
            SynchedEntityData.defineId(PirateSkeleton.class, EntityDataSerializers.FLOAT);

    public PirateSkeleton(EntityType<? extends Skeleton> type, Level level) { super(type, level); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(STRIDE, 0f);
    }

    public void setStride(float v) {
        // Writes the value only when it changes by more than 0.01, which avoids resyncing on tiny
        // changes.
        if (Math.abs(entityData.get(STRIDE) - v) > 0.01f) entityData.set(STRIDE, v);
    }

    // Garde chaque rotation finie et bornée avant et après le tick, caches
    // de rendu compris, pour qu'aucun angle non fini ne se propage.
    @Override
    public void tick() {
        // Clamping runs both before and after the parent tick, so bad angles set during the tick
        // are caught too.
        sane();
        super.tick();
        sane();
    }

    private void sane() {
        // Wraps yaw into the range -180 to 180 and replaces a non-finite yaw with 0. A previous
        // yaw more than 360 degrees away is snapped to the current one, so interpolation can't
        // spin.
        float y = Float.isFinite(getYRot()) ? Mth.wrapDegrees(getYRot()) : 0f;
        if (y != getYRot()) setYRot(y);
        if (!Float.isFinite(yRotO) || Math.abs(yRotO - y) > 360f) yRotO = y;
        if (!Float.isFinite(yHeadRot) || Math.abs(yHeadRot) > 360f)
            yHeadRot = Float.isFinite(yHeadRot) ? Mth.wrapDegrees(yHeadRot) : y;
        if (!Float.isFinite(yHeadRotO) || Math.abs(yHeadRotO - yHeadRot) > 360f) yHeadRotO = yHeadRot;
        if (!Float.isFinite(yBodyRot) || Math.abs(yBodyRot) > 360f)
            yBodyRot = Float.isFinite(yBodyRot) ? Mth.wrapDegrees(yBodyRot) : y;
        if (!Float.isFinite(yBodyRotO) || Math.abs(yBodyRotO - yBodyRot) > 360f) yBodyRotO = yBodyRot;
        // Pitch beyond ±90 or not finite is reset to 0, and the previous pitch follows it.
        if (!Float.isFinite(getXRot()) || Math.abs(getXRot()) > 90f) setXRot(0f);
        if (!Float.isFinite(xRotO) || Math.abs(xRotO) > 90f) xRotO = getXRot();
    }

    /** Ne brûle jamais au soleil. */
    @Override
    protected boolean isSunBurnTick() { return false; }

    /** Animation de marche pilotée par la foulée synchronisée. */
    @Override
    protected void updateWalkAnimation(float partialTick) {
        // Multiplies stride by 6 and caps the result at 1: a stride of 0.1 gives 0.6, and 0.2 or
        // more gives 1.
        walkAnimation.update(Math.min(1f, entityData.get(STRIDE) * 6f), 0.4f);
    }

    // Ne disparaît jamais au loin, et ne pousse ni n'est poussé.
    @Override public boolean removeWhenFarAway(double distSq) { return false; }
    @Override public boolean isPushable() { return false; }
    @Override protected void pushEntities() {}
}
