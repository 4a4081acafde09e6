// Stand-in for Minecraft (net.minecraft.world.entity.npc.Villager): holds only what this mod calls.
package net.minecraft.world.entity.npc;

public class Villager extends net.minecraft.world.entity.AgeableMob {
}
