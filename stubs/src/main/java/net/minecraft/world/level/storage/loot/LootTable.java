// Stand-in for Minecraft (net.minecraft.world.level.storage.loot.LootTable): holds only what this mod calls.
package net.minecraft.world.level.storage.loot;

public class LootTable {
}
