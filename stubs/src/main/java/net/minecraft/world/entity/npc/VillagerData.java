// Stand-in for Minecraft (net.minecraft.world.entity.npc.VillagerData): holds only what this mod calls.
package net.minecraft.world.entity.npc;

public class VillagerData {
}
