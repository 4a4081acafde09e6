// Stand-in for Minecraft (net.minecraft.world.entity.monster.Skeleton): holds only what this mod calls.
package net.minecraft.world.entity.monster;

public class Skeleton extends net.minecraft.world.entity.monster.Monster {
}
