// Stand-in for NeoForge (net.neoforged.neoforge.common.loot.LootModifier): holds only what this mod calls.
package net.neoforged.neoforge.common.loot;

public abstract class LootModifier implements net.neoforged.neoforge.common.loot.IGlobalLootModifier {
}
