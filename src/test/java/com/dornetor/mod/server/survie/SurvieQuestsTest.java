package com.dornetor.mod.server.survie;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.client.panneau.PanneauQuetesScreen;
import com.dornetor.mod.client.story.QuestJournalState;
import com.dornetor.mod.panneau.PanneauQuetes;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import host.Booted;
import host.Start;

import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The quest board and /quetes: a weekly quest taken at the board is in the journal until the admin puts it back. */
class SurvieQuestsTest {
    private final Start s = Booted.get();

    private boolean inJournal(String name) {
        // The journal goes out once a second.
        s.input("tick 26");
        return QuestJournalState.quests().stream().anyMatch(q -> q.name().equals(name));
    }

    @Test
    void aWeeklyQuestTakenAtTheBoardIsInTheJournalUntilPutBack() {
        s.input("tick 35");
        s.client.setScreen(null);
        s.player.teleportTo(-1100.5, 64, 18.5);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(PanneauQuetes.ITEM.get()));
        s.input("use -1100 63 20");
        s.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        s.input("use -1100 64 20");
        s.input("tick 2");
        assertTrue(s.client.screen instanceof PanneauQuetesScreen, String.valueOf(s.client.screen));
        // The weekly quests are further down: once drawn, the player scrolls to them.
        s.input("screen");
        s.client.screen.mouseScrolled(0, 0, 0, -10);
        GuiGraphics g = new GuiGraphics(s.client, new MultiBufferSource.BufferSource(new ByteBufferBuilder(256), new LinkedHashMap<>()));
        s.client.screen.render(g, 0, 0, 0f);
        // The first weekly quest: its title follows the section's two lines, its button is the next one drawn.
        List<GuiGraphics.DrawnText> drawn = g.drawnText();
        List<String> texts = drawn.stream().map(GuiGraphics.DrawnText::text).toList();
        int weekly = texts.indexOf("Hebdomadaires");
        String name = texts.get(weekly + 2);
        GuiGraphics.DrawnText take = drawn.get(texts.subList(weekly, texts.size()).indexOf("Prendre") + weekly);
        assertTrue(!inJournal(name), name);
        assertTrue(s.client.screen.mouseClicked(take.x() + 1, take.y() + 1, 0), take.toString());
        s.client.setScreen(null);
        assertTrue(inJournal(name), name);
        List<String> shown = s.input("/quetes remettre_panneau");
        assertTrue(shown.contains("[chat] 1 quêtes hebdo/mensuelles en cours remises « à prendre » au panneau"), shown.toString());
        assertTrue(!inJournal(name));
    }
}
