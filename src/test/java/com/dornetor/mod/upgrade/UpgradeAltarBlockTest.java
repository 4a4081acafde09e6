/*
 * Places the upgrade altar at 3, 64, 3 in the overworld and uses it. Checks that the open-screen
 * packet goes out, that the client shows UpgradeAltarScreen, and that its menu has the same class
 * as the server's.
 */
package com.dornetor.mod.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.client.screen.UpgradeAltarScreen;

import host.Booted;
import host.Start;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

class UpgradeAltarBlockTest {
    @Test
    void usingTheAltarOpensItsMenuAndScreen() {
        Start s = Booted.get();
        s.input("tick 35");
        s.client.setScreen(null);
        s.server.overworld().setBlock(new BlockPos(3, 64, 3), FoxBlocks.UPGRADE_ALTAR.get().defaultBlockState(), 3);
        assertTrue(s.input("use 3 64 3").contains("[packet] open screen Autel d'amélioration"));
        assertEquals(UpgradeAltarScreen.class, s.client.screen.getClass());
        assertEquals(s.player.containerMenu.getClass(), s.client.player.containerMenu.getClass());
        // Closes the screen so the next test starts without it.
        s.client.setScreen(null);
    }
}
