// Stand-in for Minecraft (net.minecraft.world.entity.ai.navigation.PathNavigation): holds only what this mod calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** Walks straight toward the goal (no path search): each tick hands the goal to the mob's move control. */
public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected double speedModifier;
    protected boolean canFloat;
    private Entity targetEntity;
    private double targetX, targetY, targetZ;
    private boolean active;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        targetEntity = null;
        targetX = x;
        targetY = y;
        targetZ = z;
        speedModifier = speed;
        active = true;
        return true;
    }

    public boolean moveTo(Entity entity, double speed) {
        moveTo(entity.getX(), entity.getY(), entity.getZ(), speed);
        targetEntity = entity;
        return true;
    }

    public BlockPos getTargetPos() {
        return active ? BlockPos.containing(targetX, targetY, targetZ) : null;
    }

    public void setSpeedModifier(double speed) {
        this.speedModifier = speed;
    }

    public void setCanFloat(boolean canFloat) {
        this.canFloat = canFloat;
    }

    public boolean canFloat() {
        return canFloat;
    }

    public boolean isDone() {
        return !active;
    }

    public boolean isInProgress() {
        return active;
    }

    public void stop() {
        active = false;
        targetEntity = null;
    }

    public void tick() {
        if (!active) {
            return;
        }
        if (targetEntity != null) {
            if (targetEntity.isRemoved()) {
                stop();
                return;
            }
            targetX = targetEntity.getX();
            targetY = targetEntity.getY();
            targetZ = targetEntity.getZ();
        }
        double dx = targetX - mob.getX(), dz = targetZ - mob.getZ();
        double reach = Math.max(mob.getBbWidth(), 0.5);
        if (dx * dx + dz * dz <= reach * reach && Math.abs(targetY - mob.getY()) < 1.0) {
            stop();
            return;
        }
        mob.getMoveControl().setWantedPosition(targetX, targetY, targetZ, speedModifier);
    }
}
