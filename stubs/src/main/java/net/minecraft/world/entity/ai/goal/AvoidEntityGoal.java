// Stand-in for Minecraft (net.minecraft.world.entity.ai.goal.AvoidEntityGoal): holds only what this mod calls.
package net.minecraft.world.entity.ai.goal;

public class AvoidEntityGoal<T extends net.minecraft.world.entity.LivingEntity> extends net.minecraft.world.entity.ai.goal.Goal {
}
