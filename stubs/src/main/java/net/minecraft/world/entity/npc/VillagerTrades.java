// Stand-in for Minecraft (net.minecraft.world.entity.npc.VillagerTrades): holds only what this mod calls.
package net.minecraft.world.entity.npc;

public class VillagerTrades {
    public static class ItemListing {
    }
}
