// Stand-in for Minecraft (net.minecraft.world.entity.PathfinderMob): holds only what this mod calls.
package net.minecraft.world.entity;

public abstract class PathfinderMob extends net.minecraft.world.entity.Mob {
}
