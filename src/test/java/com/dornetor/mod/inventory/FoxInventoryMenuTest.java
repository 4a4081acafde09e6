/*
 * Makes three checks on the player's inventory menu. First, the inventory key must open
 * MMOInventoryScreen with its Livre, Sac 1 and Sac 2 slots. Second, with the book slot at
 * BOOK_INDEX emptied, /classe livre guerrier equips a warrior book; /classe choisir then opens
 * ClassChoiceScreen, key presses walk to Archer and confirm it, and /classe must report Archer.
 * Third, a bag is put on the first bag slot and apples in its first cell through four pickup
 * clicks, and the apples must still be there when the inventory is reopened. Each test empties
 * what it touched in finally.
 */
package com.dornetor.mod.inventory;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxItems;
import com.dornetor.mod.client.classe.ClassChoiceScreen;
import com.dornetor.mod.client.screen.MMOInventoryScreen;
import com.dornetor.mod.gear.ClassChoice;

import host.Booted;
import host.Start;

import java.util.List;

import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** The player's inventory menu: the MMO inventory's slots, the class book slot and the bags. */
class FoxInventoryMenuTest {
    private final Start s = Booted.get();

    @Test
    void theInventoryKeyDrawsTheMmoInventoryWithItsBagAndBookSlots() {
        s.client.setScreen(null);
        s.input("key key.inventory");
        try {
            // s.screen() returns the screen dump as lines, the first of which names the screen
            // class.
            List<String> shown = s.screen();
            assertTrue(shown.get(0).startsWith("[screen] MMOInventoryScreen"), shown.toString());
            assertTrue(shown.containsAll(List.of("  Livre", "  Sac 1", "  Sac 2")), shown.toString());
        } finally {
            s.client.setScreen(null);
        }
    }

    @Test
    void theBookOfTheClassGivenOrPickedIsTheOneClasseNames() {
        // The book slot empty, whatever class the tests before picked.
        s.player.inventoryMenu.getSlot(FoxInventoryMenu.BOOK_INDEX).set(ItemStack.EMPTY);
        try {
            assertTrue(s.input("/classe livre guerrier").contains("[chat] Livre équipé : Guerrier"));
            assertTrue(s.input("/classe").get(0).startsWith("[chat] Guerrier · maîtrise"));
            s.input("/classe choisir");
            ClassChoiceScreen screen = assertInstanceOf(ClassChoiceScreen.class, s.client.screen);
            // Key 264 is the GLFW down arrow; the loop stops once Archer is shown or after 6
            // presses, and if Archer never appears the final /classe check fails.
            for (int i = 0; i < 6 && !s.screen().contains("  Choisir : Archer"); i++) screen.keyPressed(264, 0, 0);
            // Key 257 is the GLFW Enter key.
            screen.keyPressed(257, 0, 0); // entrée : la confirmation
            screen.keyPressed(257, 0, 0); // « C'est parti »
            // One tick lets the server apply the class choice before /classe is asked.
            s.input("tick");
            assertTrue(s.input("/classe").get(0).startsWith("[chat] Archer · maîtrise"));
        } finally {
            s.client.setScreen(null);
            s.player.inventoryMenu.getSlot(FoxInventoryMenu.BOOK_INDEX).set(ItemStack.EMPTY);
            // Removing ClassChoice.CHOSEN clears the chosen class, along with the book slot and
            // the inventory.
            s.player.getPersistentData().remove(ClassChoice.CHOSEN);
            s.player.getInventory().clearContent();
        }
    }

    @Test
    void anItemPutInABagIsStillThereWhenTheInventoryIsReopened() {
        // The bag goes in inventory item 0 and the apples in item 1, the first two hotbar cells.
        s.player.getInventory().setItem(0, new ItemStack(FoxItems.SAC_EN_TOILE.get()));
        s.player.getInventory().setItem(1, new ItemStack(Items.APPLE, 5));
        try {
            s.client.setScreen(null);
            s.input("key key.inventory");
            // As the screen's slot clicks: the bag onto Sac 1, then the apples into its first case.
            for (int slot : new int[] {36, FoxInventoryMenu.BAG_EQUIP_START, 37, FoxInventoryMenu.BAG_EXT_START}) {
                // Container id 0 is the player's own inventory menu.
                s.client.gameMode.handleInventoryMouseClick(0, slot, 0, ClickType.PICKUP, s.client.player);
            }
            // A tick lets the server apply the clicks before the screen is closed.
            s.input("tick");
            s.client.screen.onClose();
            s.input("key key.inventory");
            assertInstanceOf(MMOInventoryScreen.class, s.client.screen);
            // Reads the server player's inventoryMenu, so the check sees what the server kept
            // rather than what the client drew.
            ItemStack kept = s.player.inventoryMenu.getSlot(FoxInventoryMenu.BAG_EXT_START).getItem();
            assertTrue(kept.is(Items.APPLE) && kept.getCount() == 5, kept.toString());
        } finally {
            s.client.setScreen(null);
            s.player.inventoryMenu.getSlot(FoxInventoryMenu.BAG_EXT_START).set(ItemStack.EMPTY);
            s.player.inventoryMenu.getSlot(FoxInventoryMenu.BAG_EQUIP_START).set(ItemStack.EMPTY);
            s.player.getInventory().clearContent();
        }
    }
}
