/*
 * Runs after every client tick. While ReglagesScreen.enCours holds a screen, it reopens that
 * screen whenever no screen is shown, so the player cannot simply close it. Leaving the world or
 * losing the player calls abandon instead.
 */
package com.dornetor.mod.client.reglages;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Tant qu'un écran de réglages est en cours, le rouvre s'il a été fermé ; hors d'un monde, l'abandonne.
 */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class ReglagesGarde {
    private ReglagesGarde() {}

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post e) {
        // This is read once per tick. Null means no settings session is active, so nothing else
        // runs.
        ReglagesScreen s = ReglagesScreen.enCours;
        if (s == null) return;
        Minecraft mc = Minecraft.getInstance();
        // Pas de monde ou pas de joueur : on n'a rien à garder.
        if (mc.level == null || mc.player == null) { ReglagesScreen.abandon(); return; }
        if (mc.screen == null) mc.setScreen(s); // il avait refermé : on le remet
    }
}
