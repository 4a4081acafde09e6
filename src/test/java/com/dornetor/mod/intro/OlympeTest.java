package com.dornetor.mod.intro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import host.Booted;
import host.Start;

import java.util.List;

import com.dornetor.mod.client.reglages.Reglages;

import net.minecraft.client.gui.components.AbstractWidget;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The welcome of new players on the Olympe (/olympe): settings, the hall, then the chasm down to the class choice. */
class OlympeTest {
    private final Start s = Booted.get();

    @AfterEach
    void backToTheHub() {
        s.client.setScreen(null);
        s.input("/monde aller hub");
    }

    private List<String> chat(String line) {
        return s.input(line).stream().filter(l -> l.startsWith("[chat] ")).toList();
    }

    @Test
    void theAdminTurnsTheWelcomeOnAndOff() {
        assertEquals(List.of("[chat] Accueil par l'Olympe allumé"), chat("/olympe accueil on"));
        assertTrue(chat("/olympe accueil").get(0).startsWith("[chat] Accueil par l'Olympe : ALLUMÉ"));
        assertEquals(List.of("[chat] Accueil par l'Olympe éteint"), chat("/olympe accueil off"));
        assertTrue(chat("/olympe accueil").get(0).startsWith("[chat] Accueil par l'Olympe : éteint"));
    }

    @Test
    void anArrivalGoesThroughTheSettingsToTheHallAndTheChasmLeadsToTheClassChoice() {
        s.input("tick 35");
        s.client.setScreen(null);
        // A new player welcomed by the Olympe: no class choice waiting yet, settings never made.
        s.player.getPersistentData().remove("dornetor_classe_attente");
        Reglages.faits = false;
        s.input("/olympe arrivee");
        assertEquals(Olympe.DIM, s.player.level().dimension());
        assertEquals(Olympe.END_Y, s.player.getY());
        assertTrue(s.input("screen").get(0).startsWith("[screen] ReglagesScreen Premiers réglages"));
        click("Passer");
        s.input("tick 1");
        assertEquals("hub", s.player.getPersistentData().getString(Olympe.MARK));
        // The player jumps into the hole: the chasm takes them to its edge and the class choice opens.
        s.player.teleportTo(Olympe.PORTE_X, 195, Olympe.PORTE_Z);
        s.input("tick 4");
        assertTrue(s.input("screen").get(0).startsWith("[screen] ClassChoiceScreen"));
        assertEquals("", s.player.getPersistentData().getString(Olympe.MARK));
        assertTrue(s.player.getY() > 197.86);
    }

    private void click(String message) {
        for (var c : s.client.screen.children()) {
            if (c instanceof AbstractWidget w && w.getMessage().getString().equals(message)) {
                assertTrue(s.client.screen.mouseClicked(w.getX() + 2, w.getY() + 2, 0), message);
                return;
            }
        }
        fail("no button '" + message + "' on " + s.input("screen"));
    }
}
