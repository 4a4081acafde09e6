/*
 * Hooks the base Screen class and filters by runtime type, since renderBackground and render are
 * inherited there. ConnectScreen and LevelLoadingScreen get the loading decor in place of the
 * vanilla background. ServerReconfigScreen has its whole render replaced: black during a seamless
 * transition, otherwise the decor, the progress bar and its active buttons. This works alongside
 * ConnectScreenMixin, whose vanilla path relies on the background swap here.
 */
package com.dornetor.mod.mixin;

import com.dornetor.mod.client.screen.LoadingScreenDecor;
import com.dornetor.mod.client.screen.SeamlessTransitionClientState;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.ServerReconfigScreen;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Les écrans de connexion et de chargement du niveau reçoivent le décor de l'écran
 * de chargement à la place du fond vanilla. L'écran de reconfiguration du serveur
 * est peint en noir pendant une transition seamless, sinon avec le décor et la
 * barre de progression, plus ses boutons actifs.
 */
@Mixin(Screen.class)
public class LoadingScreenBackgroundMixin {

    @Shadow public int width;
    @Shadow public int height;
    /**
     * The screen's list of things its render draws; read to redraw buttons on the custom path.
     */
    @Shadow @Final private List<Renderable> renderables;

    @Inject(method = "renderBackground", at = @At("HEAD"), cancellable = true)
    private void foxdeathmod$customBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // The cast to Object is needed because the mixin class is unrelated to these screens at
        // compile time, so an instanceof test on this would not compile.
        Object self = this;
        if (self instanceof ConnectScreen
                || self instanceof LevelLoadingScreen) {
            LoadingScreenDecor.renderBackground(g, this.width, this.height);
            ci.cancel();
        }
    }

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void foxdeathmod$seamlessReconfig(GuiGraphics g, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        Object self = this;
        // Every other screen renders as vanilla.
        if (!(self instanceof ServerReconfigScreen)) return;
        if (SeamlessTransitionClientState.isActive()) {
            g.fill(0, 0, this.width, this.height, 0xFF000000);         // voile noir, opaque
            ci.cancel();
            return;
        }
        LoadingScreenDecor.renderBackground(g, this.width, this.height);
        LoadingScreenDecor.renderProgress(
            g, this.width, this.height,
            LoadingScreenDecor.currentStep());
        // Seuls les boutons actifs sont redessinés par-dessus le décor.
        for (Renderable r : this.renderables) {
            // Inactive buttons and renderables that are not buttons are left undrawn.
            if (r instanceof AbstractButton b && b.active) {
                b.render(g, mouseX, mouseY, partialTick);
            }
        }
        // Skips vanilla render, which would otherwise draw its background and every renderable
        // over the decor.
        ci.cancel();
    }


}
