// Stand-in for Minecraft (net.minecraft.world.entity.npc.AbstractVillager): holds only what this mod calls.
package net.minecraft.world.entity.npc;

public class AbstractVillager extends net.minecraft.world.entity.AgeableMob {
}
