// Stand-in for Minecraft (net.minecraft.world.level.storage.loot.functions.LootItemConditionalFunction): holds only what this mod calls.
package net.minecraft.world.level.storage.loot.functions;

public abstract class LootItemConditionalFunction {
}
