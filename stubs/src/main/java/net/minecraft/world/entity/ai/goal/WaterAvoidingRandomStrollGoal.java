// Stand-in for Minecraft (net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal): holds only what this mod calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;

public class WaterAvoidingRandomStrollGoal extends RandomStrollGoal {
    public WaterAvoidingRandomStrollGoal(PathfinderMob mob, double speedModifier) {
        super(mob, speedModifier);
    }

    @Override
    public boolean canUse() {
        return !mob.isInWater() && super.canUse();
    }
}
