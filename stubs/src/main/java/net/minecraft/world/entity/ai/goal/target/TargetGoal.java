// Stand-in for Minecraft (net.minecraft.world.entity.ai.goal.target.TargetGoal): holds only what this mod calls.
package net.minecraft.world.entity.ai.goal.target;

public class TargetGoal extends net.minecraft.world.entity.ai.goal.Goal {
}
