/*
 * Puts 7 diamonds in inventory slot 5 and starts the intro with /intro test direct. It checks that
 * the player is in IntroSequence.DIM with exactly one ShipEntity within 40 blocks, and that slot 5
 * has been emptied. /intro fin must then post its chat line, give the 7 diamonds back in slot 5
 * and remove that ship.
 */
package com.dornetor.mod.intro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.ship.ShipEntity;

import host.Booted;
import host.Start;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The intro at sea, started and stopped by the admin (/intro test direct, /intro fin). */
class IntroSequenceTest {
    @AfterEach
    void backToTheHub() {
        // Runs after each test, so the player never stays in the intro dimension.
        Booted.get().input("/monde aller hub");
    }

    @Test
    void theIntroPutsThePlayerOnTheCaptainsShipAndStoppingItGivesTheBagBack() {
        Start s = Booted.get();
        s.input("tick 35");
        s.client.setScreen(null);
        s.player.getInventory().setItem(5, new ItemStack(Items.DIAMOND, 7));
        s.input("/intro test direct");
        var intro = s.server.getLevel(IntroSequence.DIM);
        assertEquals(IntroSequence.DIM, s.player.level().dimension());
        // The ship list is kept so that, after /intro fin, the same entity can be checked for
        // removal.
        List<ShipEntity> ships = intro.getEntitiesOfClass(ShipEntity.class, s.player.getBoundingBox().inflate(40));
        assertEquals(1, ships.size());
        assertTrue(s.player.getInventory().getItem(5).isEmpty());
        assertTrue(s.input("/intro fin").contains("[chat] §7Intro arrêtée, inventaire rendu."));
        assertEquals(7, s.player.getInventory().getItem(5).getCount());
        assertTrue(ships.get(0).isRemoved());
        // Clears slot 5 so the diamonds given back do not stay in the inventory.
        s.player.getInventory().setItem(5, ItemStack.EMPTY);
    }
}
