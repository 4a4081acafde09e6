// Stand-in for Minecraft (net.minecraft.world.entity.boss.wither.WitherBoss): holds only what this mod calls.
package net.minecraft.world.entity.boss.wither;

public class WitherBoss extends net.minecraft.world.entity.monster.Monster {
}
