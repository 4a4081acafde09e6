/*
 * Presses the captain-view key twice with no helm near and checks that RpgCameraHandler's flag
 * flips, then flips back, compared with the state read first, so the test holds whichever way it
 * starts.
 */
package com.dornetor.mod.client.ship;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dornetor.mod.client.camera.RpgCameraHandler;

import host.Booted;
import host.Start;

import org.junit.jupiter.api.Test;

/** The captain-view key (H) away from any helm. */
class CaptainViewTest {
    @Test
    void awayFromTheHelmTheKeyTogglesTheRpgCamera() {
        Start s = Booted.get();
        s.input("tick 35");
        s.client.setScreen(null);
        boolean before = RpgCameraHandler.isEnabled();
        s.input("key key.foxdeathmod.captain_view");
        assertEquals(!before, RpgCameraHandler.isEnabled());
        s.input("key key.foxdeathmod.captain_view");
        assertEquals(before, RpgCameraHandler.isEnabled());
    }
}
