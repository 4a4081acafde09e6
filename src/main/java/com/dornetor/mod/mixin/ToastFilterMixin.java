/*
 * Suppresses advancement, recipe and tutorial toasts by cancelling addToast before they are
 * queued; every other toast is shown as usual.
 */
package com.dornetor.mod.mixin;

import net.minecraft.client.gui.components.toasts.AdvancementToast;
import net.minecraft.client.gui.components.toasts.RecipeToast;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.components.toasts.TutorialToast;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Masque les tuiles de progres, de recette et de tutoriel. */
@Mixin(ToastComponent.class)
public class ToastFilterMixin {

    @Inject(method = "addToast", at = @At("HEAD"), cancellable = true)
    private void dornetor$filtre(Toast toast, CallbackInfo ci) {
        // Subclasses of these three toast types are matched by instanceof as well.
        if (toast instanceof AdvancementToast
                || toast instanceof RecipeToast
                || toast instanceof TutorialToast) {
            ci.cancel();
        }
    }
}
