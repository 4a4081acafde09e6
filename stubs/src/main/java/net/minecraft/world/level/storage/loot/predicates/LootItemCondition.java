// Stand-in for Minecraft (net.minecraft.world.level.storage.loot.predicates.LootItemCondition): holds only what this mod calls.
package net.minecraft.world.level.storage.loot.predicates;

public interface LootItemCondition {
}
