package com.dornetor.mod.client.dungeon;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Booted;
import host.Start;

import org.junit.jupiter.api.Test;

/** The loot-sheet key (B): beside a dungeon's entrance it opens the sheet of what the dungeon drops. */
class ButinKeyTest {
    @Test
    void theLootKeyOpensTheSheetOnlyBesideADungeonEntrance() {
        Start s = Booted.get();
        s.input("tick 35");
        s.client.setScreen(null);
        // Loin de toute entrée, la touche ne fait rien.
        s.input("key key.foxdeathmod.loot_sheet");
        assertNull(s.client.screen);
        assertTrue(s.input("/donjon generer crypt -300 50 -1300 sud 4 3").stream().anyMatch(l -> l.startsWith("[chat] Donjon « La Crypte »")));
        s.player.teleportTo(-300.5, 50, -1305.5);
        s.input("tick 40");
        s.input("key key.foxdeathmod.loot_sheet");
        assertTrue(s.client.screen instanceof ButinScreen, String.valueOf(s.client.screen));
        String text = String.join("\n", s.screen());
        assertTrue(text.contains("  BUTIN POSSIBLE\n  La Crypte"), text);
        s.client.setScreen(null);
    }
}
