// Stand-in for Minecraft (net.minecraft.world.entity.monster.Zombie): holds only what this mod calls.
package net.minecraft.world.entity.monster;

public class Zombie extends net.minecraft.world.entity.monster.Monster {
}
