/*
 * Opens the class choice screen with /classe choisir and clicks its buttons where their labels are
 * drawn. Choosing Guerrier first asks for confirmation, Revenir cancels, and confirming brings the
 * server's action bar answer and closes the screen. The index into seen is noted before the
 * clicks, so only lines that follow them are checked. After each test the screen is closed.
 */
package com.dornetor.mod.client.classe;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import host.Booted;
import host.Start;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /classe choisir: picking a class on the class screen. */
class ClassChoiceScreenTest {
    private final Start s = Booted.get();

    @AfterEach
    void closeScreen() {
        s.client.setScreen(null);
    }

    /** Draws the screen as a frame would and clicks where the label was drawn. */
    private void click(String label) {
        // Rendering into a GuiGraphics over a small buffer fills drawnText with each label and its
        // position, so the click can aim one pixel inside the label's top-left corner.
        GuiGraphics g = new GuiGraphics(s.client, new MultiBufferSource.BufferSource(
                new ByteBufferBuilder(256), new LinkedHashMap<>()));
        s.client.screen.render(g, 0, 0, 0f);
        for (GuiGraphics.DrawnText t : g.drawnText()) {
            if (t.text().equals(label)) {
                // Left button 0. The assertion needs mouseClicked to report that something took
                // the click.
                assertTrue(s.client.screen.mouseClicked(t.x() + 1, t.y() + 1, 0), label);
                return;
            }
        }
        // Reached only when no drawn text equals the label exactly; the message carries the screen
        // dump.
        fail("'" + label + "' not drawn on " + s.input("screen"));
    }

    @Test
    void choosingAClassAsksToConfirmThenTheServerEquipsIt() {
        // About 30 ticks after joining, the welcome opens the class choice: let it come first.
        s.input("tick 35");
        // Clears the welcome screen so that the instanceof check below sees only the screen the
        // command opens.
        s.client.setScreen(null);
        s.input("/classe choisir");
        assertTrue(s.client.screen instanceof ClassChoiceScreen, String.valueOf(s.client.screen));
        assertTrue(String.join("\n", s.screen()).contains("  CHOISIS TA CLASSE\n  CLASSES\n  Guerrier"));

        // The first button only asks; going back sends nothing.
        int from = s.seen.size();
        click("Choisir : Guerrier");
        assertTrue(String.join("\n", s.input("screen")).contains("  Commencer en Guerrier ?"));
        click("Revenir");
        assertFalse(String.join("\n", s.input("screen")).contains("  Commencer en Guerrier ?"));
        assertTrue(s.client.screen instanceof ClassChoiceScreen);

        click("Choisir : Guerrier");
        click("C'est parti");
        // Two ticks let the server's answer come back to the client.
        s.input("tick 2");
        List<String> shown;
        // The slice is copied under the lock on seen, so it is not read while lines are being
        // added.
        synchronized (s.seen) {
            shown = new ArrayList<>(s.seen.subList(from, s.seen.size()));
        }
        assertTrue(shown.contains("[action bar] Classe choisie : Guerrier"), shown.toString());
        // Confirming also closes the screen.
        assertNull(s.client.screen);
    }
}
