// Stand-in for Minecraft (net.minecraft.world.entity.monster.Spider): holds only what this mod calls.
package net.minecraft.world.entity.monster;

public class Spider extends net.minecraft.world.entity.monster.Monster {
}
