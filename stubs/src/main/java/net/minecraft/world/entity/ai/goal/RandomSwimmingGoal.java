// Stand-in for Minecraft (net.minecraft.world.entity.ai.goal.RandomSwimmingGoal): holds only what this mod calls.
package net.minecraft.world.entity.ai.goal;

public class RandomSwimmingGoal extends net.minecraft.world.entity.ai.goal.RandomStrollGoal {
}
