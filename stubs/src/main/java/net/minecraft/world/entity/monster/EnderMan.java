// Stand-in for Minecraft (net.minecraft.world.entity.monster.EnderMan): holds only what this mod calls.
package net.minecraft.world.entity.monster;

public class EnderMan extends net.minecraft.world.entity.monster.Monster {
}
