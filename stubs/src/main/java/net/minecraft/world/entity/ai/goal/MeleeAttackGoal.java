// Stand-in for Minecraft (net.minecraft.world.entity.ai.goal.MeleeAttackGoal): holds only what this mod calls.
package net.minecraft.world.entity.ai.goal;

public class MeleeAttackGoal extends net.minecraft.world.entity.ai.goal.Goal {
}
