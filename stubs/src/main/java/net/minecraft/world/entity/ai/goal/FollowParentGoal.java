// Stand-in for Minecraft (net.minecraft.world.entity.ai.goal.FollowParentGoal): holds only what this mod calls.
package net.minecraft.world.entity.ai.goal;

public class FollowParentGoal extends net.minecraft.world.entity.ai.goal.Goal {
}
