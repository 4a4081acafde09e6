/*
 * Drives a booted game session through the cine command from start to finish. It opens the editor
 * for a film and closes it, then lays two camera points with the admin wand at two positions, and
 * checks that the film is listed. It then plays the film from a third position. While the film
 * plays, the player is in spectator mode and is moved to each point in turn. After 60 ticks the
 * player stands on the second point, and after 40 more the original game mode and starting
 * position are back.
 */
package com.dornetor.mod.cine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.admin.AdminWand;

import host.Booted;
import host.Start;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** /cine: camera points laid with the wand, then the film played and the player given back. */
class CinematicsTest {
    @Test
    void aFilmShotWithTheWandPlaysAndGivesThePlayerBack() throws InterruptedException {
        Start s = Booted.get();
        s.input("/cine editer vue_c");
        s.input("esc"); // l'éditeur refermé, le bâton vise le monde
        s.player.setItemInHand(InteractionHand.MAIN_HAND, AdminWand.create("cinematique"));
        s.player.teleportTo(60.5, 64, 1060.5);
        // Only the start of the first line is matched, so any text after « posé » is allowed; the
        // second point's line must match exactly.
        assertTrue(s.input("use").stream().anyMatch(l -> l.startsWith("[action bar] Cinématique « vue_c » · plan 1 : point 1 posé")));
        Thread.sleep(250); // un clic = une action
        s.player.teleportTo(70.5, 70, 1060.5);
        assertTrue(s.input("use").contains("[action bar] Cinématique « vue_c » · plan 1 : point 2 posé"));
        s.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        assertTrue(s.input("/cine liste").stream().anyMatch(l -> l.startsWith("[chat] Cinématiques : ") && l.contains("vue_c")));

        s.player.teleportTo(80.5, 64, 1080.5);
        // The mode before playing is kept so the end of the film is checked against it, whatever
        // mode the player had.
        GameType mode = s.player.gameMode.getGameModeForPlayer();
        s.input("/cine jouer vue_c");
        assertEquals(GameType.SPECTATOR, s.player.gameMode.getGameModeForPlayer());
        // Playing starts on the first point laid, 60.5 64 1060.5, give or take 0.01 blocks.
        assertTrue(s.player.position().distanceTo(new Vec3(60.5, 64, 1060.5)) < 0.01, s.player.position().toString());
        s.input("tick 60");
        assertTrue(s.player.position().distanceTo(new Vec3(70.5, 70, 1060.5)) < 0.01, s.player.position().toString());
        s.input("tick 40");
        assertEquals(mode, s.player.gameMode.getGameModeForPlayer());
        // Exact equality: the player is put back where they stood when playing began, not left
        // near the last point.
        assertEquals(new Vec3(80.5, 64, 1080.5), s.player.position());
    }
}
