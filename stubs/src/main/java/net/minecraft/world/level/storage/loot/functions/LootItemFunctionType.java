// Stand-in for Minecraft (net.minecraft.world.level.storage.loot.functions.LootItemFunctionType): holds only what this mod calls.
package net.minecraft.world.level.storage.loot.functions;

import com.mojang.serialization.MapCodec;

/** A kind of loot function, with the codec that reads it from a loot table. */
public record LootItemFunctionType<T extends LootItemFunction>(MapCodec<T> codec) {
}
