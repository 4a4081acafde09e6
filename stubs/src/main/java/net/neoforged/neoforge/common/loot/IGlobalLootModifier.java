// Stand-in for NeoForge (net.neoforged.neoforge.common.loot.IGlobalLootModifier): holds only what this mod calls.
package net.neoforged.neoforge.common.loot;

public interface IGlobalLootModifier {
}
