package com.dornetor.mod.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Booted;
import host.Start;

import java.io.IOException;
import java.nio.file.Files;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

import org.junit.jupiter.api.Test;

/** /fiche on a player beside Dev: the sheet hides the HUD and turns Dev's view, and closing it gives both back. */
class InspectScreenTest {
    private final Start s = Booted.get();

    @Test
    void closingTheSheetOfAPlayerWhoLeftGivesBackTheHudAndTheView() throws IOException {
        s.input("tick 35"); // past the class screen that a new player gets after joining
        s.client.setScreen(null);
        s.input("join Lea");
        ServerPlayer lea = s.server.getPlayerList().getPlayerByName("Lea");
        lea.teleportTo(s.player.getX() + 3, s.player.getY(), s.player.getZ());
        s.input("tick 2");
        float yaw = s.client.player.getYRot();
        try {
            s.input("/fiche Lea");
            assertTrue(s.client.options.hideGui); // the 3D sheet, turned towards Lea
            s.server.getPlayerList().remove(lea);
            s.input("tick 2");
            assertTrue(s.input("screen").stream().anyMatch(l -> l.contains("Trop loin pour afficher le modèle")));
            s.input("esc");
            assertFalse(s.client.options.hideGui);
            assertEquals(yaw, s.client.player.getYRot());
        } finally {
            s.client.setScreen(null);
            s.client.options.hideGui = false;
            s.client.player.setYRot(yaw);
            ServerPlayer back = s.server.getPlayerList().getPlayerByName("Lea");
            if (back != null) s.server.getPlayerList().remove(back);
            Files.deleteIfExists(s.server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(lea.getStringUUID() + ".dat"));
        }
    }
}
