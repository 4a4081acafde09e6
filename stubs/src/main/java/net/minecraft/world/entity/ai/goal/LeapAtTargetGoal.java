// Stand-in for Minecraft (net.minecraft.world.entity.ai.goal.LeapAtTargetGoal): holds only what this mod calls.
package net.minecraft.world.entity.ai.goal;

public class LeapAtTargetGoal extends net.minecraft.world.entity.ai.goal.Goal {
}
