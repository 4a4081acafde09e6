// Stand-in for Minecraft (net.minecraft.world.entity.ai.goal.WaterAvoidingRandomFlyingGoal): holds only what this mod calls.
package net.minecraft.world.entity.ai.goal;

public class WaterAvoidingRandomFlyingGoal extends net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal {
}
