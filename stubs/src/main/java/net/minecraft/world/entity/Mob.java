// Stand-in for Minecraft (net.minecraft.world.entity.Mob): holds only what this mod calls.
package net.minecraft.world.entity;

public abstract class Mob extends net.minecraft.world.entity.LivingEntity {
}
