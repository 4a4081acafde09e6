// Stand-in for Minecraft (net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal): holds only what this mod calls.
package net.minecraft.world.entity.ai.goal.target;

public class HurtByTargetGoal extends net.minecraft.world.entity.ai.goal.target.TargetGoal {
}
