package com.dornetor.mod.client.hud;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import host.Booted;
import host.Start;

import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;

import org.junit.jupiter.api.Test;

/** The HUD, drawn with no screen open, shows what the pocket gained and the new balance. */
class HudTest {
    @Test
    void coinsGivenShowOnTheHudPocketLine() {
        Start s = Booted.get();
        s.client.setScreen(null);
        // A frame first, as the game draws one between any two changes: it lets the money lines of earlier tests expire.
        s.input("screen");
        String given = s.input("/eco give Dev 120").stream().filter(l -> l.startsWith("[chat] Dev : ")).findFirst().orElseThrow();
        String purse = given.replaceAll("\\[chat] Dev : (\\d+) pièces", "$1");
        s.client.setScreen(null);
        GuiGraphics g = new GuiGraphics(s.client, new MultiBufferSource.BufferSource(new ByteBufferBuilder(256), new LinkedHashMap<>()));
        s.client.gui.render(g, s.client.getTimer());
        List<String> hud = g.drawnText().stream().map(GuiGraphics.DrawnText::text).toList();
        assertTrue(hud.stream().anyMatch(t -> t.matches("\\+\\d+ pièces  ·  bourse " + purse)), hud.toString());
    }
}
