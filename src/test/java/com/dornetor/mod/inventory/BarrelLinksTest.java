/*
 * Sets two ship barrels next to each other on x and uses one of them. The opened title must say 2
 * barrels, and the client must show BigStorageScreen. The server menu must hold 18 + 36 +
 * StorageExtras.COUNT slots, with the client menu holding the same number. The finally block
 * closes the container on the server thread, ticks once, clears the screen and removes both
 * barrels even when an assertion fails.
 */
package com.dornetor.mod.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.client.screen.BigStorageScreen;

import host.Booted;
import host.Start;

import org.junit.jupiter.api.Test;

/** Two ship barrels side by side open as one storage, with the player's extra slots after the chest's. */
class BarrelLinksTest {
    private final Start s = Booted.get();

    @Test
    void twoLinkedShipBarrelsOpenTheBigStorageScreen() {
        s.input("tick 35");
        s.client.setScreen(null);
        s.input("/setblock 3 64 3 foxdeathmod:ship_barrel");
        s.input("/setblock 4 64 3 foxdeathmod:ship_barrel");
        try {
            assertTrue(s.input("use 3 64 3").contains("[packet] open screen Tonneaux  ·  2 tonneaux"));
            assertTrue(s.client.screen instanceof BigStorageScreen, String.valueOf(s.client.screen));
            // 2 × 9 barrel slots, the 36 of the inventory, then the 76 that StorageMenuMixin appends.
            assertEquals(18 + 36 + StorageExtras.COUNT, s.player.containerMenu.slots.size());
            // Slot clicks travel between client and server by index, so both sides' menus must
            // have the same slot count.
            assertEquals(s.player.containerMenu.slots.size(), s.client.player.containerMenu.slots.size());
            // The screen dump draws the title in upper case, hence the upper-case match.
            assertTrue(String.join("\n", s.input("screen")).contains("TONNEAUX  ·  2 TONNEAUX"));
        } finally {
            s.server.execute(() -> s.player.closeContainer());
            s.input("tick 1");
            s.client.setScreen(null);
            s.input("/setblock 3 64 3 minecraft:air");
            s.input("/setblock 4 64 3 minecraft:air");
        }
    }
}
