/*
 * Client-side listener that turns a shift-attack with the dungeon wand into opening the wand menu.
 * It also provides a helper that opens the room editor screen on supplied JSON.
 */
package com.dornetor.mod.client.dungeon;

import com.dornetor.mod.FoxItems;
import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;

@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class AtelierClient {
    private AtelierClient() {}

    /**
     * Shift + attack with the dungeon wand (permission level 2) opens the wand
     * menu instead of swinging; repeats within 250 ms are ignored.
     */
    @SubscribeEvent
    public static void onInteract(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        if (!event.isAttack() || mc.player == null
                || !mc.player.isShiftKeyDown() || !mc.player.hasPermissions(2)) return;
        if (!mc.player.getMainHandItem().is(FoxItems.DUNGEON_WAND.get())) return;
        // Cancelling comes before the 250 ms check, so a repeat inside the window still neither
        // attacks nor swings; it only skips reopening the menu.
        event.setCanceled(true);
        event.setSwingHand(false);
        long now = System.currentTimeMillis();
        if (now - lastCast < 250L) return;
        lastCast = now;
        mc.setScreen(new AtelierMenuScreen());
    }

    /**
     * Time of the last menu opening, shared across calls; it starts at 0, so the first press
     * always passes the 250 ms check.
     */
    private static long lastCast;

    /** Opens the room editor on the given data. */
    public static void open(JsonObject data) {
        Minecraft.getInstance().setScreen(new SalleScreen(data));
    }
}
