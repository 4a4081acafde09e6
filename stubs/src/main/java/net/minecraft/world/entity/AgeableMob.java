// Stand-in for Minecraft (net.minecraft.world.entity.AgeableMob): holds only what this mod calls.
package net.minecraft.world.entity;

public abstract class AgeableMob extends net.minecraft.world.entity.PathfinderMob {
}
