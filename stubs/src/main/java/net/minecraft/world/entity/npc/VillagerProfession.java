// Stand-in for Minecraft (net.minecraft.world.entity.npc.VillagerProfession): holds only what this mod calls.
package net.minecraft.world.entity.npc;

public class VillagerProfession {
}
