// Stand-in for Minecraft (net.minecraft.world.entity.ai.control.SmoothSwimmingMoveControl): holds only what this mod calls.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class SmoothSwimmingMoveControl extends MoveControl {
    private final int maxTurnX;
    private final int maxTurnY;
    private final float inWaterSpeedModifier;
    private final float outsideWaterSpeedModifier;
    private final boolean applyGravity;

    public SmoothSwimmingMoveControl(Mob mob, int maxTurnX, int maxTurnY, float inWaterSpeedModifier,
            float outsideWaterSpeedModifier, boolean applyGravity) {
        super(mob);
        this.maxTurnX = maxTurnX;
        this.maxTurnY = maxTurnY;
        this.inWaterSpeedModifier = inWaterSpeedModifier;
        this.outsideWaterSpeedModifier = outsideWaterSpeedModifier;
        this.applyGravity = applyGravity;
    }

    @Override
    protected float baseSpeed() {
        // Only scales speed; the turn limits and applyGravity go unused, unlike the game's
        // swimming control.
        return super.baseSpeed() * (mob.isInWater() ? inWaterSpeedModifier : outsideWaterSpeedModifier);
    }
}
