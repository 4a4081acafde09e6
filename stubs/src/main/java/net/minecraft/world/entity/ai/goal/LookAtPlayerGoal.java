// Stand-in for Minecraft (net.minecraft.world.entity.ai.goal.LookAtPlayerGoal): holds only what this mod calls.
package net.minecraft.world.entity.ai.goal;

public class LookAtPlayerGoal extends net.minecraft.world.entity.ai.goal.Goal {
}
