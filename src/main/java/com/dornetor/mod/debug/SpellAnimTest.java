/*
 * Debug harness for spell animations: pressing H while a level is loaded calls
 * SpellAnimManager.onCast for the local player and starts a countdown, and the client tick handler
 * calls onStrike once that countdown reaches STRIKE_DELAY.
 */
package com.dornetor.mod.debug;

import com.dornetor.mod.client.animation.SpellAnimManager;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;

/**
 * Classe de test pour SpellAnimManager.
 *
 * Séquence : la touche H déclenche CAST à t+0, puis STRIKE 22 ticks plus tard.
 */
public class SpellAnimTest {

    private static final int STRIKE_DELAY = 22;
    /**
     * A value of -1 means no strike is pending, so onClientTick does nothing.
     */
    private static int ticksSinceCast = -1;

    public static void onKeyInput(InputEvent.Key event) {
        if (event.getKey() != org.lwjgl.glfw.GLFW.GLFW_KEY_H) return;
        if (event.getAction() != org.lwjgl.glfw.GLFW.GLFW_PRESS) return;
        if (Minecraft.getInstance().level == null) return;

        SpellAnimManager.onCast(Minecraft.getInstance().player.getUUID());
        // Pressing H again before the strike restarts the countdown, so one strike follows the
        // latest cast.
        ticksSinceCast = 0;
        Minecraft.getInstance().player.displayClientMessage(
                Component.literal("§6[SpellAnim] §fCAST — STRIKE dans " + STRIKE_DELAY + " ticks"), true);
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        if (ticksSinceCast < 0) return;

        ticksSinceCast++;
        // The counter goes up before this check, so the strike fires on the 22nd tick event after
        // the key press.
        if (ticksSinceCast >= STRIKE_DELAY) {
            if (Minecraft.getInstance().player != null)
                SpellAnimManager.onStrike(Minecraft.getInstance().player.getUUID());
            // The reset happens even without a player, so a pending strike is dropped, not
            // retried.
            ticksSinceCast = -1;
            if (Minecraft.getInstance().player != null)
                Minecraft.getInstance().player.displayClientMessage(
                        Component.literal("§c[SpellAnim] §fSTRIKE ⚡"), true);
        }
    }
}
