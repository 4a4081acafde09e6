// Stand-in for Minecraft (net.minecraft.world.entity.ai.control.MoveControl): holds only what this mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl {
    protected final Mob mob;
    protected double wantedX, wantedY, wantedZ;
    protected double speedModifier;
    protected boolean hasWanted;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public void setWantedPosition(double x, double y, double z, double speed) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.speedModifier = speed;
        this.hasWanted = true;
    }

    public double getWantedX() {
        return wantedX;
    }

    public double getWantedY() {
        return wantedY;
    }

    public double getWantedZ() {
        return wantedZ;
    }

    protected float baseSpeed() {
        return mob.getAttributes().hasAttribute(Attributes.MOVEMENT_SPEED)
                ? (float) mob.getAttributeValue(Attributes.MOVEMENT_SPEED) : 0.25F;
    }

    /** Turns the mob toward the wanted position and sets its forward speed; travel() then moves it. */
    public void tick() {
        if (!hasWanted) {
            mob.zza = 0.0F;
            return;
        }
        double dx = wantedX - mob.getX(), dy = wantedY - mob.getY(), dz = wantedZ - mob.getZ();
        if (dx * dx + dy * dy + dz * dz < 2.5E-7) {
            hasWanted = false;
            mob.zza = 0.0F;
            return;
        }
        float yaw = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
        // Turns the mob at once; the game limits the turn to 90 degrees per tick.
        mob.setYRot(yaw);
        mob.yBodyRot = yaw;
        mob.setSpeed((float) (speedModifier * baseSpeed()));
        mob.zza = 1.0F;
        if (dy > mob.maxUpStep() && dx * dx + dz * dz < 1.0) {
            mob.getJumpControl().jump();
        }
        hasWanted = false;
    }
}
