// Stand-in for Minecraft (net.minecraft.world.entity.ai.goal.RandomStrollGoal): holds only what this mod calls.
package net.minecraft.world.entity.ai.goal;

public class RandomStrollGoal extends net.minecraft.world.entity.ai.goal.Goal {
}
