// Stand-in for Minecraft (net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal): holds only what this mod calls.
package net.minecraft.world.entity.ai.goal;

public class WaterAvoidingRandomStrollGoal extends net.minecraft.world.entity.ai.goal.RandomStrollGoal {
}
