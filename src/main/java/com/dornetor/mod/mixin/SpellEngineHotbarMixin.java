/*
 * Stops the spell engine from drawing its hotbar widget. Each frame, the widget's view model is
 * passed to SpellEngineBridge, which draws it.
 */
package com.dornetor.mod.mixin;

import com.dornetor.mod.client.spell.SpellEngineBridge;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Intercept spell-engine's hotbar widget so it is not drawn by the engine;
 * its view model is handed to {@link SpellEngineBridge} instead.
 *
 * <p>Target is {@code @Pseudo} on the inner class — if spell-engine is not
 * installed, the mixin is skipped.
 */
@Pseudo
@Mixin(targets = "net.spell_engine.client.gui.HudRenderHelper$SpellHotBarWidget", remap = false)
public abstract class SpellEngineHotbarMixin {

    /**
     * Replace the engine's render() entirely: capture the per-frame view model
     * for {@link SpellEngineBridge}, then cancel.
     */
    @Inject(method = "render", at = @At("HEAD"), cancellable = true, remap = false)
    private static void foxdeathmod$toCenter(GuiGraphics g, int x, int y,
                                              @Coerce Object viewModel, CallbackInfo ci) {
        // The view model is typed as Object, so this class does not depend on the engine's own
        // types.
        SpellEngineBridge.capture(viewModel);
        // Cancelling at the head skips the whole of the engine's render body, not only part of it.
        ci.cancel();
    }
}
