/*
 * Picks one of three ways to draw the connect screen at the head of render each frame. During a
 * seamless transition it draws only black. In SMP mode it draws a fully custom frame: the decor, a
 * progress bar stepped from the vanilla status text, and the screen's widgets laid out again under
 * the bar. Otherwise vanilla render runs, and its background is replaced by
 * LoadingScreenBackgroundMixin. Both custom branches cancel at HEAD, so the TAIL callback only
 * adds its progress bar on top of the vanilla path.
 */
package com.dornetor.mod.mixin;

import com.dornetor.mod.client.screen.LoadingScreenDecor;
import com.dornetor.mod.client.screen.SeamlessTransitionClientState;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Écran de connexion : pendant une transition seamless, on ne peint qu'un écran noir.
 * En SMP, on peint le décor et la barre de progression de l'écran de chargement,
 * et on recentre les widgets de l'écran juste sous la barre.
 */
@Mixin(ConnectScreen.class)
public class ConnectScreenMixin {

    /**
     * The status text vanilla updates while connecting; connectStep turns it into a progress step.
     */
    @Shadow private Component status;

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void foxdeathmod$seamless(GuiGraphics g, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        Screen self = (Screen) (Object) this;
        if (SeamlessTransitionClientState.isActive()) {
            // Opaque black in ARGB. Cancelling afterwards leaves nothing else drawn.
            g.fill(0, 0, self.width, self.height, 0xFF000000);      // fondu au noir
            ci.cancel();
        } else if (LoadingScreenDecor.smp()) {
            LoadingScreenDecor.renderBackground(g, self.width, self.height);
            LoadingScreenDecor.renderProgress(
                g, self.width, self.height,
                LoadingScreenDecor.connectStep(this.status));
            // With height 240 and a bar bottom of 200, by = min(222, 207) = 207. The min keeps the
            // row at least 18 px above the bottom edge.
            int by = Math.min(self.height - 18,
                LoadingScreenDecor.barBottom(self.height) + 7);
            // Sizes and positions are rewritten every frame, overriding whatever layout the screen
            // set up at init or resize. Every widget lands on the same row.
            for (GuiEventListener c : self.children()) {
                if (c instanceof AbstractWidget w) {
                    int bw = Math.min(120, w.getWidth());   // discret : un lien, pas une action centrale
                    w.setWidth(bw);
                    w.setHeight(16);
                    // Centres horizontally: a width of 320 with bw 120 gives x = 100.
                    w.setX((self.width - bw) / 2);
                    w.setY(by);
                }
            }
            // Le rendu vanilla est annulé : on dessine les enfants à la main,
            // au-dessus de la barre de progression peinte ci-dessus.
            for (GuiEventListener c : self.children()) {
                if (c instanceof Renderable r) {
                    r.render(g, mouseX, mouseY, partialTick);
                }
            }
            // Cancelling at HEAD also skips the TAIL callback below, so the bar is not drawn
            // twice.
            ci.cancel();
        }
    }

    /** Quand le rendu vanilla a eu lieu, on ajoute la barre de progression par-dessus. */
    @Inject(method = "render", at = @At("TAIL"))
    private void foxdeathmod$renderTip(GuiGraphics g, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        Screen self = (Screen) (Object) this;
        // Uses currentStep rather than the status-based step, because on this path the vanilla
        // frame is already drawn and only the bar is added.
        LoadingScreenDecor.renderProgress(
            g, self.width, self.height, LoadingScreenDecor.currentStep());
    }


}
