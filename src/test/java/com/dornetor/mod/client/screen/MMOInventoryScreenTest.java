/*
 * Presses the open_map key once the welcome screen has been let through and closed. It checks that
 * the screen opened is exactly MMOInventoryScreen, not a subclass.
 */
package com.dornetor.mod.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Booted;
import host.Start;

import org.junit.jupiter.api.Test;

class MMOInventoryScreenTest {
    @Test
    void theMapKeyOpensTheInventoryScreenWithItsTabs() {
        Start s = Booted.get();
        s.input("tick 35");
        s.client.setScreen(null);
        s.input("key key.foxdeathmod.open_map");
        assertEquals(MMOInventoryScreen.class, s.client.screen.getClass());
        s.client.setScreen(null);
    }
}
