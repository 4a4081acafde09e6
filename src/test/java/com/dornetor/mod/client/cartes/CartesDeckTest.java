/*
 * Three tests on the card table. The first plays a game through its screen and clicks the deck
 * where TableCartes3D projects it on the window. The second enters and exits the table's 3D view
 * and checks that the HUD setting and the camera return to the player's own. The third checks that
 * CarteRenderType gives each texture a render type naming it. The first two place an oak plank
 * block at -2 64 2 and register it as a table, then remove both in finally so later tests in the
 * same world do not find them.
 */
package com.dornetor.mod.client.cartes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Booted;
import host.Start;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** A card game at a table against the computer's sailors, Dev drawing from the deck drawn on the 3D table. */
class CartesDeckTest {
    @Test
    void devDrawsFromTheDeckByMouse() throws InterruptedException {
        Start s = Booted.get();
        s.input("tick 40");
        // No screen may be open, so the use below goes to the block being looked at.
        s.client.setScreen(null);
        s.input("/setblock -2 64 2 minecraft:oak_planks");
        s.input("/cartes ajouter -2 64 2");
        // This is the centre of the block's top face: x -2..-1 gives -1.5, the top is y 65, and z
        // 2..3 gives 2.5.
        s.input("look -1.5 65 2.5");
        try {
            assertTrue(s.input("use").contains("[screen] CartesScreen Pavillons"));
            s.input("mouse 150 195"); // « Lancer la partie »
            // The sailors play by the clock; Dev waits for his turn.
            for (int i = 0; i < 100 && s.input("tick 1") != null && !s.input("screen").contains("  À toi de jouer !  @12,8"); i++) Thread.sleep(100);
            assertNotNull(TableCartes3D.viewed(), s.screen().toString());
            // The click goes to the midpoint of elements 0 and 2 and of 1 and 3, so {100, 80, 140,
            // 120} gives mouse 120 100.
            float[] deck = TableCartes3D.deckRect(TableCartes3D.viewed(), s.client.screen.width, s.client.screen.height);
            assertNotNull(deck, "the deck is drawn once the table's 3D view has the world's matrices");
            s.input("mouse " + (int) ((deck[0] + deck[2]) / 2) + " " + (int) ((deck[1] + deck[3]) / 2));
            // One tick lets the click's effect reach the screen before it is read.
            s.input("tick 1");
            assertTrue(s.input("screen").stream().anyMatch(l -> l.startsWith("  Dev pioche")), s.screen().toString());
        } finally {
            s.input("esc");
            s.input("/cartes retirer -2 64 2");
            s.input("/setblock -2 64 2 minecraft:air");
        }
    }

    @Test
    void theTablesViewGivesTheHudBackAndEndsItsReturn() throws InterruptedException {
        Start s = Booted.get();
        s.input("/setblock -2 64 2 minecraft:oak_planks");
        s.input("/cartes ajouter -2 64 2");
        s.input("tick 60"); // la table est diffusée toutes les 3 s
        boolean hud = s.client.options.hideGui;
        try {
            // Takes the first key of TABLES, which after the broadcast holds at least the table
            // just added.
            String id = TableCartes3D.TABLES.keySet().iterator().next();
            // Another table's view opened over this one, then closed: the HUD is the player's again.
            TableCartes3D.enterView(id);
            // Entering a second view over the first must not take the already hidden HUD as the
            // player's. A single exitView must restore the value read before both.
            TableCartes3D.enterView("autre");
            TableCartes3D.exitView();
            assertEquals(hud, s.client.options.hideGui);
            // The camera's way back ends at the player's own camera.
            Vec3 eye = new Vec3(-1.5, 65.6, 4.5);
            TableCartes3D.enterView(id);
            TableCartes3D.camera(eye, 0, 0, new float[2]);
            TableCartes3D.exitView();
            // Half a second for the way back to finish. After it, camera must hand the given eye
            // back unchanged and report itself inactive.
            Thread.sleep(500);
            assertEquals(eye, TableCartes3D.camera(eye, 0, 0, new float[2]));
            assertFalse(TableCartes3D.cameraActive());
        } finally {
            // Exiting again in finally keeps a failed assertion from leaving the view on, and
            // hideGui is restored in case it was left changed.
            TableCartes3D.exitView();
            s.client.options.hideGui = hud;
            s.input("/cartes retirer -2 64 2");
            s.input("/setblock -2 64 2 minecraft:air");
        }
    }

    @Test
    void aSecondTextureGetsItsOwnRenderType() {
        ResourceLocation other = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/misc/cartes_dos.png");
        // Each render type's string names its texture, so the atlas and the card-back texture must
        // give two different types.
        assertTrue(CarteRenderType.get(TableCartes3D.ATLAS).toString().contains(TableCartes3D.ATLAS.toString()));
        assertTrue(CarteRenderType.get(other).toString().contains(other.toString()), CarteRenderType.get(other).toString());
    }
}
