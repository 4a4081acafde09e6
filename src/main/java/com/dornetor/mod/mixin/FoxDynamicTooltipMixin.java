/*
 * Runs at the start of Item.getTooltipImage for every item and lets FoxDynamicTooltip supply a
 * tooltip image for the stack. When it yields nothing, the vanilla method runs as usual.
 */
package com.dornetor.mod.mixin;

import com.dornetor.mod.client.tooltip.FoxDynamicTooltip;

import java.util.Optional;

import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Item.class)
public abstract class FoxDynamicTooltipMixin {

    @Inject(method = "getTooltipImage", at = @At("HEAD"), cancellable = true)
    private void dornetor$dynamicTooltip(ItemStack stack, CallbackInfoReturnable<Optional<TooltipComponent>> cir) {
        // Setting a return value on a cancellable callback ends the vanilla method early with this
        // component.
        FoxDynamicTooltip.build(stack)
                .ifPresent(data -> cir.setReturnValue(Optional.of(data)));
    }
}
