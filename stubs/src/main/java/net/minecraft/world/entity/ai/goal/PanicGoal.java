// Stand-in for Minecraft (net.minecraft.world.entity.ai.goal.PanicGoal): holds only what this mod calls.
package net.minecraft.world.entity.ai.goal;

public class PanicGoal extends net.minecraft.world.entity.ai.goal.Goal {
}
