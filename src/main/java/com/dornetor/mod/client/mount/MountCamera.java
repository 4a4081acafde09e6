/*
 * Watches, once per client tick, whether the local player's vehicle is a Yokibird or Drakonin.
 * Work happens only when that riding state changes. On mounting it records the camera type and
 * whether the RPG camera was already on. On dismounting it undoes only what it switched on itself.
 */
package com.dornetor.mod.client.mount;

import com.dornetor.mod.client.camera.RpgCameraHandler;
import com.dornetor.mod.drakonin.DrakoninEntity;
import com.dornetor.mod.yokibird.YokibirdEntity;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Turns the RPG camera on while the player rides a Yokibird or Drakonin, and restores
 * the previous camera type on dismount. If the RPG camera was already active when
 * mounting, it is left as it is.
 */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class MountCamera {

    private static boolean riding;
    private static CameraType before;
    private static boolean beforeRpg;

    private MountCamera() {}

    private static boolean mount(Entity e) {
        return e instanceof YokibirdEntity || e instanceof DrakoninEntity;
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        boolean now = mc.player != null && mount(mc.player.getVehicle());
        // Returning early when nothing changed keeps the saved camera from being overwritten while
        // riding.
        if (now == riding) return;
        riding = now;
        if (now) {
            before = mc.options.getCameraType();
            beforeRpg = RpgCameraHandler.active();
            // Only switch on (and later off) what wasn't already on.
            if (!beforeRpg) RpgCameraHandler.enableQuiet();
        } else if (before != null) {
            if (!beforeRpg) {
                RpgCameraHandler.disable();
                // Restores the perspective that was in use before the RPG camera took over.
                mc.options.setCameraType(before);
            }
            before = null;
        }
    }
}
