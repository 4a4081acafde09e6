// Stand-in for Minecraft (net.minecraft.world.entity.ai.goal.FloatGoal): holds only what this mod calls.
package net.minecraft.world.entity.ai.goal;

public class FloatGoal extends net.minecraft.world.entity.ai.goal.Goal {
}
