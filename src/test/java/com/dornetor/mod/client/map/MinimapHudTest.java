package com.dornetor.mod.client.map;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dornetor.mod.dungeon.DungeonMap;
import com.dornetor.mod.network.DungeonMapPacket;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import host.Booted;
import host.Start;

import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.junit.jupiter.api.Test;

/** The minimap, drawn on a gui smaller than its full-scale size, clips its map to the square it shows. */
class MinimapHudTest {
    /** Draws the minimap once and checks its clip box is the square on screen: 72 px scaled, 9 px scaled from the top-right corner. */
    private static void assertClipIsTheSquare(Start s) {
        s.client.setScreen(null);
        GuiGraphics g = new GuiGraphics(s.client, new MultiBufferSource.BufferSource(new ByteBufferBuilder(256), new LinkedHashMap<>()));
        MinimapHud.render(new RenderGuiEvent.Post(g, s.client.getTimer()));
        float sc = MinimapHud.scale(g.guiWidth(), g.guiHeight());
        GuiGraphics.Scissor clip = g.scissors().get(0);
        String seen = clip + " at scale " + sc;
        assertEquals(g.guiWidth() - 81 * sc, clip.minX(), 1.5, seen);
        assertEquals(9 * sc, clip.minY(), 1.5, seen);
        assertEquals(g.guiWidth() - 9 * sc, clip.maxX(), 1.5, seen);
        assertEquals(81 * sc, clip.maxY(), 1.5, seen);
    }

    @Test
    void dungeonMapIsClippedToTheSquare() {
        Start s = Booted.get();
        DungeonMapDraw.set(new DungeonMapPacket(1, "Crypte", "crypt", false, List.of(new DungeonMap.Room("room", "Salle",
                new BoundingBox(-8, 60, -8, 8, 70, 8), 0, -1, new byte[0], new byte[0], null)), List.of()));
        try {
            assertClipIsTheSquare(s);
        } finally {
            DungeonMapDraw.clear();
        }
    }

    @Test
    void terrainDioramaIsClippedToTheSquare() {
        assertClipIsTheSquare(Booted.get());
    }
}
