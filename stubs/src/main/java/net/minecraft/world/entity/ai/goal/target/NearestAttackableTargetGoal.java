// Stand-in for Minecraft (net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal): holds only what this mod calls.
package net.minecraft.world.entity.ai.goal.target;

public class NearestAttackableTargetGoal<T extends net.minecraft.world.entity.LivingEntity> extends net.minecraft.world.entity.ai.goal.target.TargetGoal {
}
