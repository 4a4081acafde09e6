/*
 * Checks that setting the vanilla PauseScreen in a world leaves FoxPauseScreen open, with its
 * buttons and settings listed, and that its buttons work. Because the menu is drawn on a tilted
 * panel, click looks through every window pixel for the one that the screen's private map sends to
 * a button's centre, and clicks there. Before each test the welcome screen is let through and
 * closed. After each test any screen is closed.
 */
package com.dornetor.mod.client.screen;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import host.Booted;
import host.Start;

import java.lang.reflect.Method;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.PauseScreen;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Esc in the world: the mod's pause menu in place of the vanilla one. */
class FoxPauseScreenTest {
    private final Start s = Booted.get();

    @BeforeEach
    void pause() {
        // About 30 ticks after joining, the welcome opens the class choice: let it come first.
        s.input("tick 35");
        s.client.setScreen(null);
        // The vanilla screen is set, yet the tests expect FoxPauseScreen in its place.
        s.client.setScreen(new PauseScreen(true));
    }

    @AfterEach
    void closeScreen() {
        s.client.setScreen(null);
    }

    /**
     * In the world the menu is drawn on a tilted panel: the click goes to the point of the window
     * where the panel shows the button's middle (found through the screen's own mapping).
     */
    private void click(String message) {
        for (var c : s.client.screen.children()) {
            if (c instanceof AbstractWidget w && w.getMessage().getString().equals(message)) {
                // The widget's centre in the menu's own coordinates: a button at x 100 with width
                // 50 gives 125.
                double[] at = windowPointOf(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0);
                assertTrue(s.client.screen.mouseClicked(at[0], at[1], 0), message);
                return;
            }
        }
        fail("no button '" + message + "' on " + s.input("screen"));
    }

    private double[] windowPointOf(double px, double py) {
        try {
            // map is private, so it is reached by reflection. Its result is compared with the menu
            // point, element 0 with x and element 1 with y.
            Method map = FoxPauseScreen.class.getDeclaredMethod("map", double.class, double.class);
            map.setAccessible(true);
            double[] best = null;
            // Only pixels whose mapped point lies within a Manhattan distance under 4 count, and
            // the closest wins: mapped (124, 61) for target (125, 60) gives d = 2.
            double bestD = 4;
            // Every whole pixel of the screen is tried, one reflective call each.
            for (int y = 0; y < s.client.screen.height; y++) {
                for (int x = 0; x < s.client.screen.width; x++) {
                    double[] v = (double[]) map.invoke(s.client.screen, (double) x, (double) y);
                    double d = Math.abs(v[0] - px) + Math.abs(v[1] - py);
                    if (d < bestD) {
                        bestD = d;
                        best = new double[]{x, y};
                    }
                }
            }
            // best stays null when no pixel maps within 4 of the point.
            if (best == null) fail("the panel does not show (" + px + ", " + py + ")");
            return best;
        } catch (ReflectiveOperationException e) {
            // Reflection failures become assertion errors, so the test fails instead of erroring.
            throw new AssertionError(e);
        }
    }

    @Test
    void pauseMenuShowsItsButtonsAndSettingsAndItsTeamButtonOpensTheTeamScreen() {
        assertTrue(s.client.screen instanceof FoxPauseScreen, String.valueOf(s.client.screen));
        String text = String.join("\n", s.screen());
        for (String line : new String[]{"Reprendre", "Amis & équipe", "Se transformer en boutique",
                "Réglages WYNXUS", "Déconnexion", "RÉGLAGES", "Musique", "Minicarte"}) {
            // Each label must sit on a line of its own, with the dump's two-space indent.
            assertTrue(text.contains("\n  " + line + "\n"), line + " in " + text);
        }
        click("Amis & équipe");
        // Three ticks pass before the check, so the team screen has time to open.
        s.input("tick 3");
        assertTrue(s.client.screen instanceof SocialScreen, String.valueOf(s.client.screen));
    }

    @Test
    void resumeClosesThePauseMenu() {
        click("Reprendre");
        assertNull(s.client.screen);
    }
}
