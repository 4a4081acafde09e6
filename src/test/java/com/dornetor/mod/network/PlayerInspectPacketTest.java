/*
 * The /fiche command must send the player_inspect payload, and the client's inspect screen must
 * list the equipped chest piece and its gear score.
 */
package com.dornetor.mod.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.gear.Gear;

import host.Booted;
import host.Start;

import java.util.List;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** /fiche: the character sheet of a player, shown on the client. */
class PlayerInspectPacketTest {
    private final Start s = Booted.get();

    @Test
    void theSheetShowsTheWornPieceAndTheGearScore() {
        s.input("tick 35");
        // Closes whatever screen is open so that s.screen() reads the inspect screen this command
        // opens.
        s.client.setScreen(null);
        ItemStack chest = Gear.makeCrafted("guerrier", 1, 0, EquipmentSlot.CHEST);
        s.player.setItemSlot(EquipmentSlot.CHEST, chest);
        try {
            List<String> shown = s.input("/fiche Dev");
            assertTrue(shown.contains("[payload] foxdeathmod:player_inspect"), shown.toString());
            List<String> text = s.screen();
            assertEquals("[screen] InspectScreen Dev", text.get(0));
            // The line after the "  Torse" label shows the chest slot. "  —" there would mean the
            // piece was not shown.
            assertNotEquals("  —", text.get(text.indexOf("  Torse") + 1), text.toString());
            // The shown score is the piece's gs divided by 5 and rounded, so a gs of 137 gives
            // 27.4, shown as 27.
            assertEquals("  " + Math.round(Gear.read(chest).gs() / 5f), text.get(text.indexOf("  GS équipé") + 1), text.toString());
        } finally {
            s.player.setItemSlot(EquipmentSlot.CHEST, ItemStack.EMPTY);
            s.client.setScreen(null);
        }
    }
}
