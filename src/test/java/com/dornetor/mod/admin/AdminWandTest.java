/*
 * Checks that an admin.wand request sent from the client selects the hotbar slot holding the wand,
 * on both the server player and the client player. Slot 0 is emptied and a wand is put in slot 3,
 * so the wand is away from the first slot. The original stacks are put back in the finally block.
 */
package com.dornetor.mod.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dornetor.mod.client.story.StoryClient;
import com.google.gson.JsonObject;

import host.Booted;
import host.Start;

import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The admin menu's mode request, with the wand lying in another hotbar slot. */
class AdminWandTest {
    @Test
    void theWandsSlotIsSelectedOnTheClientToo() {
        Start s = Booted.get();
        var inv = s.player.getInventory();
        ItemStack first = inv.getItem(0), third = inv.getItem(3);
        inv.setItem(0, ItemStack.EMPTY);
        inv.setItem(3, AdminWand.create("musique"));
        try {
            JsonObject o = new JsonObject();
            o.addProperty("a", "set");
            o.addProperty("mode", "parcelles");
            StoryClient.send("admin.wand", o);
            s.input("tick 1");
            assertEquals(3, inv.selected);
            // The client player's inventory is a separate object from the server's, so slot 3 must
            // also have been sent back to the client within the one tick.
            assertEquals(3, s.client.player.getInventory().selected);
        } finally {
            inv.setItem(0, first);
            inv.setItem(3, third);
        }
    }
}
