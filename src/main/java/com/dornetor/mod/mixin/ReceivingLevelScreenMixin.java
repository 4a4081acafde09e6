package com.dornetor.mod.mixin;

import com.dornetor.mod.client.faille.FailleTransition;
import com.dornetor.mod.client.intro.IntroOverlay;
import com.dornetor.mod.client.screen.LoadingScreenDecor;
import com.dornetor.mod.client.screen.SeamlessTransitionClientState;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * L'écran que Minecraft affiche pendant qu'il attend le terrain d'un nouveau
 * monde. On y pose notre propre fond et notre progression de chargement.
 *
 * L'intro et la transition de faille peuvent couvrir entièrement cet écran.
 * Pendant une transition rendue progressivement
 * ({@link SeamlessTransitionClientState}), on n'affiche qu'un voile noir.
 *
 * NB : on lit {@code reason} (shadow) pour n'agir que sur {@code Reason.OTHER}.
 */
@Mixin(ReceivingLevelScreen.class)
public class ReceivingLevelScreenMixin {

    // Raison de l'écran (portail du Nether, de l'End, ou autre). On ne
    // touche qu'aux écrans OTHER.
    @Shadow
    private ReceivingLevelScreen.Reason reason;

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void foxdeathmod$seamless(GuiGraphics g, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        var self = (Screen) (Object) this;

        // Intro par-dessus tout : si l'intro couvre le chargement, on n'affiche
        // rien d'autre, pas même la barre de progression.
        if (IntroOverlay.coverLoading(g, self.width, self.height)) {
            ci.cancel();
            return;
        }

        // Transition de faille : tant qu'elle couvre le chargement, on remplace
        // le rendu et on annule, pour ne rien afficher d'autre.
        if (FailleTransition.coverLoading(g, self.width, self.height)) {
            ci.cancel();
            return;
        }

        if (reason != ReceivingLevelScreen.Reason.OTHER) {
            return;
        }

        if (!SeamlessTransitionClientState.isActive()) {
            // Rendu progressif inactif : en SMP on dessine notre fond et notre
            // barre de progression à la place du rendu vanilla ; sinon vanilla.
            if (LoadingScreenDecor.smp()) {
                LoadingScreenDecor.renderBackground(g, self.width, self.height);
                LoadingScreenDecor.renderProgress(g, self.width, self.height, LoadingScreenDecor.currentStep());
                ci.cancel();
            }
            return;
        }

        // Transition rendue progressivement : voile noir plein écran.
        g.fill(0, 0, self.width, self.height, 0xFF000000);

        ci.cancel();
    }

    /**
     * Remplace le fond vanilla par notre fond de chargement sur les écrans
     * {@code Reason.OTHER}.
     */
    @Inject(method = "renderBackground", at = @At("HEAD"), cancellable = true)
    private void foxdeathmod$customBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // Uniquement les écrans Reason.OTHER, pas ceux des portails.
        if (reason != ReceivingLevelScreen.Reason.OTHER) {
            return;
        }
        var self = (Screen) (Object) this;
        LoadingScreenDecor.renderBackground(g, self.width, self.height);
        ci.cancel();
    }

    /**
     * Après le rendu vanilla, on pose par-dessus l'info de progression (étape
     * courante du chargement).
     */
    @Inject(method = "render", at = @At("TAIL"))
    private void foxdeathmod$renderTip(GuiGraphics g, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        if (reason != ReceivingLevelScreen.Reason.OTHER) {
            return;
        }
        var self = (Screen) (Object) this;

        LoadingScreenDecor.renderProgress(g, self.width, self.height, LoadingScreenDecor.currentStep());
    }
}
