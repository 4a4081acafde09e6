// Stand-in for Minecraft (net.minecraft.world.level.storage.loot.functions.LootItemFunctionType): holds only what this mod calls.
package net.minecraft.world.level.storage.loot.functions;

public class LootItemFunctionType<T> {
}
