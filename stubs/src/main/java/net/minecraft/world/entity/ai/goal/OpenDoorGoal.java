// Stand-in for Minecraft (net.minecraft.world.entity.ai.goal.OpenDoorGoal): holds only what this mod calls.
package net.minecraft.world.entity.ai.goal;

public class OpenDoorGoal extends net.minecraft.world.entity.ai.goal.Goal {
}
