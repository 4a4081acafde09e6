/*
 * Runs /arcanes for Dev and checks the chat confirmation and the staff in the cleared inventory,
 * then checks that /arcanes choisir 3 names its arcane in the action bar.
 */
package com.dornetor.mod.arcanes;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxItems;

import host.Booted;
import host.Start;

import org.junit.jupiter.api.Test;

/** /arcanes: an admin hands out the staff and picks the arcane it casts. */
class ArcanesCommandsTest {
    private final Start s = Booted.get();

    @Test
    void theCommandGivesTheStaffAndChoosesItsArcane() {
        s.input("tick 35");
        s.client.setScreen(null);
        s.player.getInventory().clearContent();
        assertTrue(s.input("/arcanes Dev").contains("[chat] Bâton des arcanes donné à 1 joueur(s)"));
        assertTrue(s.player.getInventory().items.stream().anyMatch(st -> st.is(FoxItems.ARCANES_STAFF.get())));
        assertTrue(s.input("/arcanes choisir 3").contains("[action bar] §6Chute d'astre"));
        // Arcane 1 and an empty inventory are restored so later tests in the shared game start
        // without the staff.
        s.input("/arcanes choisir 1");
        s.player.getInventory().clearContent();
    }
}
