// Stand-in for Minecraft (net.minecraft.world.entity.ai.goal.SitWhenOrderedToGoal): holds only what this mod calls.
package net.minecraft.world.entity.ai.goal;

public class SitWhenOrderedToGoal extends net.minecraft.world.entity.ai.goal.Goal {
}
