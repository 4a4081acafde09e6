/*
 * Runs each client tick and turns sprint-key presses into a single dash message; wasDown carries
 * the key state from one tick to the next.
 */
package com.dornetor.mod.client.yokibird;

import com.dornetor.mod.client.story.StoryClient;
import com.dornetor.mod.yokibird.YokibirdEntity;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Client-side listener for the sprint key while riding a Yokibird: each press sends a dash
 *  request to the server through the Story dispatcher.
 *
 *  Fired once per physical key press (edge detection), so the binding can stay held without firing
 *  every tick. Ignored while a screen is open. */
public final class YokibirdClientInput {
    private static boolean wasDown;

    private YokibirdClientInput() {}

    public static void onClientTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.screen != null || !(mc.player.getVehicle() instanceof YokibirdEntity)) {
            // Because the state is cleared here, a key still held when riding resumes or a screen
            // closes counts as a new press on the next tick.
            wasDown = false;
            while (mc.options.keySprint.consumeClick()) {}
            return;
        }
        boolean down = mc.options.keySprint.isDown();
        // consumeClick() catches a quick press-release that starts and ends between two client ticks,
        // where isDown() alone would miss it entirely.
        boolean click = mc.options.keySprint.consumeClick();
        // A press caught by both checks in the same tick still sends only one message.
        if ((down && !wasDown) || click) StoryClient.send("mount.dash");
        wasDown = down;
    }
}
