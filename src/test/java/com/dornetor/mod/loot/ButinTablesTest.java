/*
 * Checks that a loot chest armed with the dungeon provisions table and a fixed seed is filled from
 * that table when a player opens it. The chest is placed and set up, the player uses it, and the
 * first 27 slots of the open menu are read. Every non-empty stack must be one of the table's known
 * items, or else some item whose id contains "seed".
 */
package com.dornetor.mod.loot;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxBlocks;

import host.Booted;
import host.Start;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The mod's loot tables (data/foxdeathmod/loot_table) as the game rolls them. */
class ButinTablesTest {
    @Test
    void aSuppliesChestIsFilledFromItsTableWhenOpened() {
        Start s = Booted.get();
        s.input("tick 35");
        s.client.setScreen(null);
        BlockPos pos = new BlockPos(9, 64, -9);
        s.server.overworld().setBlock(pos, FoxBlocks.LOOT_CHEST.get().defaultBlockState(), 3);
        ((LootChestBlockEntity) s.server.overworld().getBlockEntity(pos)).setup(Butin.DONJON_PROVISIONS, 7L, List.of());
        s.input("use 9 64 -9");
        // Slots 0 to 26 belong to the chest. The player's inventory slots follow them in the menu
        // and are left out.
        List<ItemStack> lot = s.player.containerMenu.getItems().subList(0, 27).stream().filter(i -> !i.isEmpty()).toList();
        // Three to six rolls of the single pool, each a stack of one of its entries.
        assertTrue(lot.size() >= 3 && lot.size() <= 6, lot.toString());
        Set<String> named = Set.of("bread", "cooked_beef", "torch", "arrow", "iron_ingot", "coal", "magic_fragment_t1");
        for (ItemStack i : lot) {
            String id = BuiltInRegistries.ITEM.getKey(i.getItem()).getPath();
            assertTrue(named.contains(id) || id.contains("seed"), id);
        }
        s.player.closeContainer();
    }
}
