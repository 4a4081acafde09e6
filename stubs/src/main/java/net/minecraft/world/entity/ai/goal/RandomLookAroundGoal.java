// Stand-in for Minecraft (net.minecraft.world.entity.ai.goal.RandomLookAroundGoal): holds only what this mod calls.
package net.minecraft.world.entity.ai.goal;

public class RandomLookAroundGoal extends net.minecraft.world.entity.ai.goal.Goal {
}
