/*
 * Cancels recipe and tutorial toasts as they are queued, and on each client login forces the
 * vanilla tutorial to step NONE.
 */
package com.dornetor.mod.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.RecipeToast;
import net.minecraft.client.gui.components.toasts.TutorialToast;
import net.minecraft.client.tutorial.TutorialSteps;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ToastAddEvent;

/**
 * Supprime les toasts de recette et de tutoriel.
 */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class ToastFilter {
    private ToastFilter() {}

    @SubscribeEvent
    public static void onToast(ToastAddEvent e) {
        if (e.getToast() instanceof RecipeToast || e.getToast() instanceof TutorialToast)
            e.setCanceled(true);
    }

    /** Désactive le tutoriel vanilla à la connexion (et l'enregistre dans les options). */
    @SubscribeEvent
    public static void onLogin(ClientPlayerNetworkEvent.LoggingIn e) {
        Minecraft mc = Minecraft.getInstance();
        // The options file is written only when the stored step actually changes, so later logins
        // skip the save.
        if (mc.options.tutorialStep != TutorialSteps.NONE) {
            mc.options.tutorialStep = net.minecraft.client.tutorial.TutorialSteps.NONE;
            mc.options.save();
        }
        // The live tutorial is set to NONE on every login, even when the saved option already was
        // NONE.
        mc.getTutorial().setStep(net.minecraft.client.tutorial.TutorialSteps.NONE);
    }
}
