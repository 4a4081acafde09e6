// Stand-in for Minecraft (net.minecraft.world.entity.ai.goal.RangedAttackGoal): holds only what this mod calls.
package net.minecraft.world.entity.ai.goal;

public class RangedAttackGoal extends net.minecraft.world.entity.ai.goal.Goal {
}
