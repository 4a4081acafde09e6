/*
 * Checks that the equipped gear score starts at 0, then issues /equipement zrikon guerrier 1
 * commun and expects a chat line containing "→ Dev". The chest piece is found in the inventory by
 * its Gear data and a copy is worn. The inventory stack is then emptied, and /equipement gs must
 * report that piece's gs divided by 5 and rounded. A second check expects an unknown slot word to
 * be refused.
 */
package com.dornetor.mod.gear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Booted;
import host.Start;

import java.util.List;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** /equipement: an admin hands out a forged set, and the worn pieces count in the gear score. */
class GearCommandsTest {
    /**
     * JUnit builds one instance per test method by default, so this field calls Booted.get() once
     * for each test.
     */
    private final Start s = Booted.get();

    @Test
    void aForgedSetIsGivenAndItsWornPiecesRaiseTheGearScore() {
        s.input("tick 35");
        s.client.setScreen(null);
        assertTrue(s.input("/equipement gs").contains("[chat] GS équipé : 0"));
        List<String> shown = s.input("/equipement zrikon guerrier 1 commun");
        assertTrue(shown.stream().anyMatch(l -> l.startsWith("[chat] ") && l.contains("→ Dev")), shown.toString());
        ItemStack chest = s.player.getInventory().items.stream()
                .filter(st -> Gear.read(st) != null && Gear.read(st).slot() == EquipmentSlot.CHEST).findFirst().orElseThrow();
        int gs = Gear.read(chest).gs();
        s.player.setItemSlot(EquipmentSlot.CHEST, chest.copy());
        // Emptying the inventory stack leaves the worn copy as the only chest piece.
        chest.setCount(0);
        try {
            assertTrue(gs > 0);
            // For example, a piece with gs 123 gives 123 / 5f = 24.6, which rounds to 25, so the
            // single chat line must read "GS équipé : 25".
            assertEquals(List.of("[chat] GS équipé : " + Math.round(gs / 5f)),
                    s.input("/equipement gs").stream().filter(l -> l.startsWith("[chat]")).toList());
        } finally {
            // Runs even when an assertion fails, so the worn piece and the rest of the set do not
            // reach later code.
            s.player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
            s.player.getInventory().clearContent();
        }
    }

    @Test
    void anUnknownSlotWordIsRefusedWithAMessage() {
        assertTrue(s.input("/equipement piece guerrier 1 commun tete").contains("[chat] Emplacement inconnu."));
    }
}
