package com.dornetor.mod.cine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.admin.AdminWand;

import host.Booted;
import host.Start;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** A camera point laid with the cinematic wand sits at the player's eyes, 1.62 above the feet. */
class CameraPointEyeTest {
    @Test
    void aCameraPointIsSavedAtTheEyes() throws InterruptedException {
        Start s = Booted.get();
        s.input("/cine editer vue_oeil");
        s.client.setScreen(null);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, AdminWand.create("cinematique"));
        s.player.teleportTo(-40.5, 70, 1200.5);
        Thread.sleep(250); // un clic = une action
        try {
            assertTrue(s.input("use").stream().anyMatch(l -> l.startsWith("[action bar] Cinématique « vue_oeil » · plan 1 : point ")));
        } finally {
            s.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            Thread.sleep(250); // the next test's wand click is not taken for this one's double
        }
        var points = Cinematics.exportCine(s.server, "vue_oeil").getAsJsonArray("shots").get(0).getAsJsonObject().getAsJsonArray("points");
        assertEquals(71.62, points.get(points.size() - 1).getAsJsonArray().get(1).getAsDouble(), 1e-9);
    }
}
