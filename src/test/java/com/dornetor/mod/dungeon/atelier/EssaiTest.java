/*
 * send builds a JSON object with at most one property, sends it on a StoryClient channel, then
 * ticks the given number of times. It keeps only the chat and action bar lines of all those ticks.
 * The test holds the dungeon wand and stands at -200.5 64 300.5 on grass. It picks the temple
 * theme, builds a trial, and checks for stone bricks six blocks ahead. It then erases the trial
 * and expects grass back. The finally block restores the player's position and empties their hand.
 */
package com.dornetor.mod.dungeon.atelier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.FoxItems;
import com.dornetor.mod.client.story.StoryClient;
import com.google.gson.JsonObject;

import host.Booted;
import host.Start;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class EssaiTest {
    /** What the wand menu's buttons send ("action" empty: « Essai devant moi »). */
    static List<String> send(Start s, String channel, String key, String value, int ticks) {
        JsonObject o = new JsonObject();
        // With key null the object is sent empty, which is what the wand's trial button sends.
        if (key != null) o.addProperty(key, value);
        StoryClient.send(channel, o);
        List<String> out = new ArrayList<>();
        // Ticks run one at a time so that each tick's output is collected, not only the last.
        for (int i = 0; i < ticks; i++) out.addAll(s.input("tick"));
        return out.stream().filter(l -> l.startsWith("[chat] ") || l.startsWith("[action bar] ")).toList();
    }

    @Test
    void aThemeIsPickedOnTheWandThenItsTrialIsBuiltInFrontOfThePlayerAndErased() {
        Start s = Booted.get();
        s.input("tick 35");
        s.client.setScreen(null);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(FoxItems.DUNGEON_WAND.get()));
        var back = s.player.position();
        s.player.moveTo(-200.5, 64, 300.5, 0, 0);   // debout sur l'herbe, face au sud
        try {
            // The first pick of a theme creates its project and sets it on the wand.
            assertEquals(List.of("[action bar] Bâton des donjons : Temple"),
                    send(s, "donjon.projet.choisir", "donjon", "temple", 2));
            // Building the trial gets 40 ticks to report, far more than the 2 given to picking a
            // theme.
            String made = String.join("\n", send(s, "donjon.essai", null, null, 40));
            assertTrue(made.contains("[chat] Donjon d'essai « Temple » : ")
                    && made.contains("boss, trésor)"), made);
            // This cell is grass before the build, becomes stone bricks once the trial is built,
            // and must be grass again after erasing.
            BlockPos floor = new BlockPos(-201, 63, 306);   // sous la porte de l'entrée, 6 cases devant
            assertTrue(s.server.overworld().getBlockState(floor).is(Blocks.STONE_BRICKS));
            String gone = String.join("\n", send(s, "donjon.essai", "action", "effacer", 2));
            assertTrue(gone.startsWith("[chat] Donjon d'essai effacé"), gone);
            assertTrue(s.server.overworld().getBlockState(floor).is(Blocks.GRASS_BLOCK));
        } finally {
            s.player.moveTo(back.x, back.y, back.z, 0, 0);
            s.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY); // a held wand makes every later tick scan for corners
        }
    }
}
