package com.dornetor.mod.client.guide;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import host.Booted;
import host.Start;

import java.util.LinkedHashMap;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;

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

    @Test
    void theChapterListIsClippedWhereItShows() {
        s.input("tick 35");
        s.client.setScreen(null);
        s.input("key key.foxdeathmod.open_guide");
        GuiGraphics g = new GuiGraphics(s.client, new MultiBufferSource.BufferSource(new ByteBufferBuilder(256), new LinkedHashMap<>()));
        s.client.screen.render(g, 0, 0, 0f);
        // The first clip box is the chapter list: its rows show inside it, the page title above it.
        GuiGraphics.Scissor list = g.scissors().get(0);
        int rows = 0;
        for (GuiGraphics.DrawnText t : g.drawnText()) {
            boolean inside = t.x() >= list.minX() && t.x() < list.maxX() && t.y() >= list.minY() && t.y() < list.maxY();
            if (t.text().equals("Bienvenue") || t.text().equals("Les quêtes")) {
                assertTrue(inside, t + " outside " + list);
                rows++;
            }
            if (t.text().equals("PREMIERS PAS")) assertTrue(t.y() < list.minY(), t + " inside " + list);
        }
        assertTrue(rows == 2, g.drawnText().toString());
    }
}
