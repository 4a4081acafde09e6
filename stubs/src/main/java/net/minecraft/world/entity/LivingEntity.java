// Stand-in for Minecraft (net.minecraft.world.entity.LivingEntity): holds only what this mod calls.
package net.minecraft.world.entity;

public abstract class LivingEntity extends net.minecraft.world.entity.Entity {
}
