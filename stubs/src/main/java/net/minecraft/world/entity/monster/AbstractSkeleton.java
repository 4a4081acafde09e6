// Stand-in for Minecraft (net.minecraft.world.entity.monster.AbstractSkeleton): holds only what this mod calls.
package net.minecraft.world.entity.monster;

public abstract class AbstractSkeleton extends net.minecraft.world.entity.monster.Monster {
}
