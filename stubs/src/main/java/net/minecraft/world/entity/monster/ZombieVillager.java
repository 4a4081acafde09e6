// Stand-in for Minecraft (net.minecraft.world.entity.monster.ZombieVillager): holds only what this mod calls.
package net.minecraft.world.entity.monster;

public class ZombieVillager {
}
