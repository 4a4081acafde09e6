/*
 * Changes the world-loading screen in two ways. While SeamlessTransitionClientState is active, the
 * whole screen is filled with solid black instead. Otherwise vanilla rendering runs and
 * LoadingScreenDecor draws the current progress step on top.
 */
package com.dornetor.mod.mixin;

import com.dornetor.mod.client.screen.LoadingScreenDecor;
import com.dornetor.mod.client.screen.SeamlessTransitionClientState;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelLoadingScreen.class)
public class LevelLoadingScreenMixin {

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void foxdeathmod$seamless(GuiGraphics g, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        if (!SeamlessTransitionClientState.isActive()) {
            return;
        }
        // The double cast reaches the target's width and height, since the mixin class itself does
        // not extend Screen.
        Screen self = (Screen) (Object) this;
        g.fill(0, 0, self.width, self.height, 0xFF000000);
        ci.cancel();
    }

    /**
     * A TAIL hook only runs when the HEAD hook did not cancel, so progress never shows over the
     * black fill.
     */
    @Inject(method = "render", at = @At("TAIL"))
    private void foxdeathmod$renderTip(GuiGraphics g, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        Screen self = (Screen) (Object) this;
        LoadingScreenDecor.renderProgress(g, self.width, self.height, LoadingScreenDecor.currentStep());
    }
}
