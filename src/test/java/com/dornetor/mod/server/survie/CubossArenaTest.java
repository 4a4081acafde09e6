/*
 * Summons interaction entities tagged cuboss_test and cuboss_back and clicks them as a player
 * would. The test button must move the player to the arena and bring one boss. The back button
 * must restore the game mode, move the player out and remove the boss. All interaction entities
 * nearby are discarded at the end.
 */
package com.dornetor.mod.server.survie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.entity.cuboss.CubossBase;

import host.Booted;
import host.Start;

import java.util.List;

import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

/** The Cuboss arena's buttons, Interaction entities tagged and placed with /summon as an admin does. */
class CubossArenaTest {
    private final Start s = Booted.get();

    @Test
    void theTestButtonBringsTheBossAndTheBackButtonTheModeBack() {
        s.input("tick 35");
        s.client.setScreen(null);
        // The mode is recorded first so that the back button can be checked to restore it.
        GameType mode = s.player.gameMode.getGameModeForPlayer();
        // The button is 1.5 wide and 1.0 high, so clicking at y 64.5 hits inside its box.
        s.input("/summon minecraft:interaction 3 64 3 {Tags:[\"cuboss_test\"],width:1.5f,height:1.0f}");
        List<String> shown = s.input("click 3 64.5 3");
        assertTrue(shown.contains("[action bar] Le Cuboss Slime arrive…"), shown.toString());
        // The test button puts the player at y -57, with exactly one boss within 30 blocks.
        assertEquals(-57.0, s.player.getY());
        assertEquals(1, s.player.serverLevel().getEntitiesOfClass(CubossBase.class, s.player.getBoundingBox().inflate(30)).size());
        // The way back: a back button beside the player.
        s.input("/summon minecraft:interaction 0.5 -57 -209 {Tags:[\"cuboss_back\"]}");
        s.input("click 0.5 -56.5 -209");
        // After the back button, the mode matches the saved one, the player is at z -171.5, and no
        // boss is within 60 blocks.
        assertEquals(mode, s.player.gameMode.getGameModeForPlayer());
        assertEquals(-171.5, s.player.getZ());
        assertTrue(s.player.serverLevel().getEntitiesOfClass(CubossBase.class, s.player.getBoundingBox().inflate(60)).isEmpty());
        // Discards every interaction entity within 300 blocks, which includes both buttons.
        s.player.serverLevel().getEntitiesOfClass(net.minecraft.world.entity.Interaction.class,
                s.player.getBoundingBox().inflate(300)).forEach(e -> e.discard());
    }
}
