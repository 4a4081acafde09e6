/*
 * Places a Cubee altar with the held item at 5 63 -6, then uses the block at 5 64 -6 empty-handed.
 * It expects the altar_open payload and an AltarScreen on the next tick. Two upgrade actions for
 * cubee 77 are then sent straight to the server. Near the altar, the reply in AltarView is "Cubee
 * introuvable". After a teleport to 40 65 40, it is "Reviens près de l'autel", so the distance
 * check happens before the cubee lookup. The player and the screen are put back afterwards.
 */
package com.dornetor.mod.cubees;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxItems;
import com.dornetor.mod.client.cubees.AltarScreen;
import com.dornetor.mod.client.cubees.AltarView;
import com.dornetor.mod.network.CubeeAltarPackets;

import host.Booted;
import host.Start;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

class CubeeAltarBlockTest {
    @Test
    void placedAltarOpensTheAltarViewAndTakesActionsOnlyNearby() {
        Start s = Booted.get();
        s.input("tick 35");
        s.client.setScreen(null);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FoxItems.CUBEE_ALTAR.get()));
        s.input("use 5 63 -6");
        // The hand is emptied so that the next use opens the altar instead of placing another one.
        s.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        assertTrue(s.input("use 5 64 -6").contains("[payload] foxdeathmod:cubee_altar_open"));
        s.input("tick");
        assertInstanceOf(AltarScreen.class, s.client.screen);
        // L'écran envoie ses actions ; l'autel les accepte près de lui.
        PacketDistributor.sendToServer(new CubeeAltarPackets.Action("upgrade", 77, 0));
        s.input("tick 2");
        assertEquals("Cubee introuvable", AltarView.message());
        // This spot is far enough from the altar for the server to answer with the distance
        // message.
        s.player.teleportTo(40, 65, 40);
        PacketDistributor.sendToServer(new CubeeAltarPackets.Action("upgrade", 77, 0));
        s.input("tick 2");
        assertEquals("Reviens près de l'autel", AltarView.message());
        s.player.teleportTo(0, 65, 0);
        s.client.setScreen(null);
    }
}
