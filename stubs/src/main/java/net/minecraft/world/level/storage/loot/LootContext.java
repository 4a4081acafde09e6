// Stand-in for Minecraft (net.minecraft.world.level.storage.loot.LootContext): holds only what this mod calls.
package net.minecraft.world.level.storage.loot;

public class LootContext {
}
