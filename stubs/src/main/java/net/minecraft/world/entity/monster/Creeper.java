// Stand-in for Minecraft (net.minecraft.world.entity.monster.Creeper): holds only what this mod calls.
package net.minecraft.world.entity.monster;

public class Creeper extends net.minecraft.world.entity.monster.Monster {
}
