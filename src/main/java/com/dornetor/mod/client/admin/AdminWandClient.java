/*
 * Intercepts the attack input when a player with permission level 2 sneaks while holding the admin
 * wand. It cancels the attack and opens AdminWandMenuScreen at most once per 250 ms.
 */
package com.dornetor.mod.client.admin;

import com.dornetor.mod.admin.AdminWand;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;

/** Accroupi + attaque avec le bâton admin (permission 2) : on coupe l'attaque et on ouvre
 *  le menu du bâton. */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class AdminWandClient {

    private AdminWandClient() {}

    /** Vrai si la visée tombe sur un bloc. */
    public static boolean lookingAtBlock() {
        var hr = Minecraft.getInstance().hitResult;
        return hr != null && hr.getType() == HitResult.Type.BLOCK;
    }

    private static long last;

    @SubscribeEvent
    public static void onInteract(InputEvent.InteractionKeyMappingTriggered e) {
        var mc = Minecraft.getInstance();
        if (!e.isAttack() || mc.player == null || !mc.player.isShiftKeyDown()
                || !mc.player.hasPermissions(2)) return;
        if (!AdminWand.isWand(mc.player.getMainHandItem())) return;
        // Cancelling and swing suppression happen before the debounce check, so triggers inside
        // the 250 ms window still neither attack nor swing.
        e.setCanceled(true); e.setSwingHand(false);
        long now = System.currentTimeMillis();
        // For example, triggers at 1000 ms and 1100 ms open one menu. A third at 1300 ms opens
        // another, since 1300-1000 = 300.
        if (now - last < 250) return; last = now; // anti-rebond : un seul menu par clic
        mc.setScreen(new AdminWandMenuScreen());
    }
}
