/*
 * Checks that breaking the mod's tin ore with an iron pickaxe drops raw tin that the player then
 * picks up. The inventory is cleared before and after the test, so only this test's items are
 * seen.
 */
package com.dornetor.mod.mining;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxItems;

import host.Booted;
import host.Start;

import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The mod's ores drop their raw ore through their block loot table (blocks/<id>). */
class OreDropsTest {
    private final Start s = Booted.get();

    @Test
    void aTinOreBrokenWithAPickaxeGivesRawTin() {
        s.input("tick 35");
        s.client.setScreen(null);
        s.player.getInventory().clearContent();
        try {
            s.input("/give Dev minecraft:iron_pickaxe");
            s.input("/setblock 3 64 3 foxdeathmod:tin_ore");
            // The block reply must show air at that spot, meaning the ore broke.
            assertTrue(s.input("break 3 64 3").contains("[block] 3, 64, 3 minecraft:air"));
            // The walk and 15 ticks give the dropped item time to reach the inventory.
            s.input("walk 3 0 3");
            s.input("tick 15");
            assertTrue(s.player.getInventory().contains(new ItemStack(FoxItems.RAW_TIN.get())), s.player.getInventory().items.toString());
        } finally {
            s.player.getInventory().clearContent();
        }
    }
}
