// Stand-in for Minecraft (net.minecraft.world.entity.ai.goal.FollowOwnerGoal): holds only what this mod calls.
package net.minecraft.world.entity.ai.goal;

public class FollowOwnerGoal extends net.minecraft.world.entity.ai.goal.Goal {
}
