package com.dornetor.mod.client.guide;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Booted;
import host.Start;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Turning the guide's pages and closing it from the keyboard. */
class GuideScreenTest {
    private final Start s = Booted.get();

    @AfterEach
    void closeScreen() {
        s.client.setScreen(null);
    }

    private String page() {
        return String.join("\n", s.input("screen"));
    }

    @Test
    void arrowsTurnChaptersAndTheGuideKeyClosesTheBook() {
        // About 30 ticks after joining, the welcome opens the class choice: let it come first.
        s.input("tick 35");
        s.client.setScreen(null);
        s.input("key key.foxdeathmod.open_guide");
        assertTrue(s.client.screen instanceof GuideScreen, String.valueOf(s.client.screen));
        String first = page();
        // → opens the next chapter, the list of keys, which names each bound key.
        assertTrue(s.client.screen.keyPressed(GLFW.GLFW_KEY_RIGHT, 0, 0));
        String keys = page();
        assertTrue(!keys.equals(first) && keys.contains("  LES TOUCHES"), keys);
        assertTrue(keys.contains("  Carte : m") && keys.contains("  Quêtes : j"), keys);
        // ← goes back to the first chapter.
        assertTrue(s.client.screen.keyPressed(GLFW.GLFW_KEY_LEFT, 0, 0));
        assertTrue(page().contains("  BIENVENUE"));
        // The key that opens the guide (U) also closes it.
        assertTrue(s.client.screen.keyPressed(GLFW.GLFW_KEY_U, 0, 0));
        assertNull(s.client.screen);
    }
}
