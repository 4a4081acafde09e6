/*
 * Opens the /objets catalogue and clicks through its pages on the server thread. One test follows
 * weapons, then a class, then an item, which must be handed out. Another checks that the client's
 * menu holds its own copies of the server's items. The last moves the mouse over a cell and checks
 * that its name is shown. Each test closes the menu and clears the screen in a finally block.
 */
package com.dornetor.mod.server.survie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.gear.WeaponGear;

import host.Booted;
import host.Start;

import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** /objets: the admin item catalogue, a chest screen whose entries hand out items. */
class ObjetsMenuTest {
    private final Start s = Booted.get();

    /**
     * Returns the name of the item in slot i of the menu the server has open for the player.
     */
    private String slot(int i) {
        return s.player.containerMenu.getSlot(i).getItem().getHoverName().getString();
    }

    private void click(int i) {
        // The click runs on the server thread as a left pickup click. The tick that follows lets
        // it take effect and reach the client.
        s.server.execute(() -> s.player.containerMenu.clicked(i, 0, ClickType.PICKUP, s.player));
        s.input("tick 1");
    }

    @Test
    void weaponsThenAClassThenAWeaponGivesThatWeapon() {
        s.input("tick 35");
        s.client.setScreen(null);
        // An empty inventory makes the handed-out item land in slot 0, where it is read next.
        s.player.getInventory().clearContent();
        assertTrue(s.input("/objets").contains("[packet] open screen Objets"));
        try {
            assertEquals("Armes", slot(2));
            // Slot 2, "Armes", opens the class page, and the Paladin entry in slot 0 then opens
            // its weapons.
            click(2);
            assertEquals("Paladin", slot(0));
            click(0);
            // The item is copied before the click, in case the menu's contents change afterwards.
            ItemStack shown = s.player.containerMenu.getSlot(0).getItem().copy();
            click(0);
            ItemStack got = s.player.getInventory().items.get(0);
            assertTrue(!shown.isEmpty() && got.is(shown.getItem()), got + " for " + shown);
            assertTrue(WeaponGear.read(got) != null, "a table weapon: " + got);
            // The item goes into the inventory, and nothing is left on the cursor.
            assertTrue(s.player.containerMenu.getCarried().isEmpty());
        } finally {
            s.server.execute(() -> s.player.closeContainer());
            s.input("tick 1");
            s.client.setScreen(null);
            s.player.getInventory().clearContent();
        }
    }

    @Test
    void theClientMenuHoldsCopiesOfTheServersItems() {
        s.input("tick 35");
        s.client.setScreen(null);
        assertTrue(s.input("/objets").contains("[packet] open screen Objets"));
        try {
            var client = s.client.player.containerMenu;
            assertEquals(s.player.containerMenu.containerId, client.containerId);
            assertEquals("Armes", client.getSlot(2).getItem().getHoverName().getString());
            // Compared by reference: the client's slot holds a different ItemStack object from the
            // server's.
            assertTrue(client.getSlot(2).getItem() != s.player.containerMenu.getSlot(2).getItem(), "a copy");
            click(2);
            // The click happened on the server. The client's page still changed after the tick.
            assertEquals("Paladin", client.getSlot(0).getItem().getHoverName().getString());
        } finally {
            s.server.execute(() -> s.player.closeContainer());
            s.input("tick 1");
            s.client.setScreen(null);
        }
    }

    @Test
    void theItemUnderTheMouseShowsItsName() {
        s.input("tick 35");
        s.client.setScreen(null);
        assertTrue(s.input("/objets").contains("[packet] open screen Objets"));
        try {
            // The third cell of the grid, where the catalogue's screen draws it.
            double scale = s.client.getWindow().getGuiScale();
            s.client.mouseHandler.onMove(s.client.getWindow().getWindow(), 190 * scale, 92 * scale);
            // The screen output names "Armes" with its drawn position, which shows the hover text
            // for that cell.
            assertTrue(s.input("screen").contains("  Armes  @202,80"));
        } finally {
            s.server.execute(() -> s.player.closeContainer());
            s.input("tick 1");
            s.client.setScreen(null);
        }
    }
}
