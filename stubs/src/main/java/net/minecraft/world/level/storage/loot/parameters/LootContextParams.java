// Stand-in for Minecraft (net.minecraft.world.level.storage.loot.parameters.LootContextParams): holds only what this mod calls.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParams {
}
