/*
 * Drives the Admin tab of the inventory screen with window clicks. open lets the welcome screen
 * through, presses the inventory key, waits, and clicks the tab and then a section of the side
 * menu. The Monde and Joueur buttons are judged by the chat line of the command each sends and by
 * the world or player state afterwards; the Failles button by the keys it gives. A last test runs
 * the kill selector directly. Each test sets the state it needs and restores in finally what later
 * tests in the same world read.
 */
package com.dornetor.mod.client.screen.tab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.FoxItems;

import host.Booted;
import host.Start;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

/** The Admin tab's Monde and Joueur buttons send the game's own commands, which act on the world and the player. */
class AdminTabRendererTest {
    private final Start s = Booted.get();

    /** Opens the inventory on the Admin tab's section at that height of the side menu (the screen takes clicks once it has opened). */
    private void open(int sectionY) throws InterruptedException {
        s.input("tick 35"); // past the class screen that a new player gets after joining
        s.client.setScreen(null);
        s.input("key key.inventory");
        Thread.sleep(1000);
        // Fixed window coordinates: the first click picks the tab, the second the section at
        // sectionY.
        s.input("mouse 365 10");
        s.input("mouse 15 " + sectionY);
    }

    @Test
    void theMondeAndJoueurButtonsSetTheTimeWeatherGameModeHealthLevelAndInventory() throws InterruptedException {
        var level = s.server.overworld();
        // The day time is kept so that finally can restore it in every level.
        long day = level.getDayTime();
        s.player.getInventory().clearContent();
        // Five diamonds give the clear-inventory button something to remove, seen as « Removed 5
        // item(s) ».
        s.player.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 5));
        s.player.setGameMode(GameType.SURVIVAL);
        try {
            open(137); // Monde
            assertTrue(s.input("mouse 240 54").contains("[chat] Set the time to 13000"));
            // Modulo 24000 because day time keeps counting across days. The delta of 2 allows for
            // the click's two ticks, so 13002 passes.
            assertEquals(13000, level.getDayTime() % 24000, 2); // the click ticks the game twice
            s.input("mouse 162 69");
            assertTrue(level.isRaining());
            s.input("mouse 130 69");
            assertFalse(level.isRaining());
            open(149); // Joueur
            s.input("mouse 166 54");
            assertEquals(GameType.CREATIVE, s.player.getGameMode());
            s.input("mouse 130 54");
            assertEquals(GameType.SURVIVAL, s.player.getGameMode());
            // Health drops to 5, so healing shows as a return to maximum health.
            s.player.setHealth(5);
            s.input("mouse 130 69");
            assertEquals(s.player.getMaxHealth(), s.player.getHealth());
            assertTrue(s.input("mouse 212 83").contains("[chat] Set 30 experience levels on Dev"));
            assertEquals(30, s.player.experienceLevel);
            assertTrue(s.input("mouse 130 83").contains("[chat] Removed 5 item(s) from player Dev"));
            assertTrue(s.player.getInventory().isEmpty());
        } finally {
            s.client.setScreen(null);
            for (var l : s.server.getAllLevels()) l.setDayTime(day); // the next tests' sun (solar panels) as it was
            s.player.setGameMode(GameType.SURVIVAL);
            // Game mode and level go back to what later tests expect. The inventory was already
            // emptied by the clear button.
            s.player.experienceLevel = 0;
        }
    }

    @Test
    void theThreeKeysButtonOfTheFaillesSectionGivesThreeKeys() throws InterruptedException {
        s.player.getInventory().clearContent();
        try {
            open(112); // Failles
            s.input("mouse 210 101"); // Trois clés
            // Dungeon keys are summed over every main inventory stack, so one stack of three and
            // three stacks of one both pass.
            assertEquals(3, s.player.getInventory().items.stream()
                    .filter(st -> st.is(FoxItems.DUNGEON_KEY.get())).mapToInt(ItemStack::getCount).sum());
        } finally {
            s.client.setScreen(null);
            s.player.getInventory().clearContent();
        }
    }

    @Test
    void removingTheDummiesKillsOnlyTheDummiesWithinSixteenBlocks() {
        // Standing here, two dummies are about 2 and 10 blocks away and the third about 30. The
        // zombie is near but of another type.
        s.player.teleportTo(700.5, 64, 700.5);
        s.input("/summon foxdeathmod:training_dummy 702 64 700");
        s.input("/summon foxdeathmod:training_dummy 700 64 710");
        s.input("/summon foxdeathmod:training_dummy 730 64 700");
        s.input("/summon minecraft:zombie 701 64 701");
        var level = s.server.overworld();
        // The selector needs both the dummy type and distance ..16, so only two entities die.
        assertTrue(s.input("/kill @e[type=foxdeathmod:training_dummy,distance=..16]").contains("[chat] Killed 2 entities"));
        int dummies = 0, zombies = 0;
        for (Entity e : level.getAllEntities()) {
            // Living entities within 40 blocks are counted and then discarded, which clears the
            // survivors away. Squared distance is compared with 1600 to avoid a square root.
            if (!e.isAlive() || e.distanceToSqr(s.player) > 40 * 40) continue;
            if (e.getType() == FoxEntities.TRAINING_DUMMY.get()) dummies++;
            else if (e.getType() == EntityType.ZOMBIE) zombies++;
            else continue;
            e.discard();
        }
        // The dummy about 30 blocks away is outside the kill range and survives, as does the
        // zombie.
        assertEquals(1, dummies);
        assertEquals(1, zombies);
    }
}
