// Stand-in for Minecraft (net.minecraft.world.entity.monster.RangedAttackMob): holds only what this mod calls.
package net.minecraft.world.entity.monster;

public interface RangedAttackMob {
}
