// Stand-in for Minecraft (net.minecraft.world.level.storage.loot.BuiltInLootTables): holds only what this mod calls.
package net.minecraft.world.level.storage.loot;

public class BuiltInLootTables {
}
