/*
 * Makes anvil use cost no experience levels. The pickup check is answered from the result slot
 * alone, and the cost slot is zeroed as the result is taken, so whatever the rest of onTake reads
 * from cost is 0.
 */
package com.dornetor.mod.mixin;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AnvilMenu.class)
public abstract class AnvilNoXpMixin {

    /**
     * The menu's level-cost slot, which the client also displays; zeroed below on every take.
     */
    @Shadow @Final private DataSlot cost;

    /** L'enclume ne demande plus de niveaux : on peut toujours prendre le résultat. */
    @Inject(method = "mayPickup", at = @At("HEAD"), cancellable = true)
    private void dornetor$free(Player player, boolean hasStack, CallbackInfoReturnable<Boolean> cir) {
        // Setting the value at HEAD skips vanilla's level check entirely, so hasStack alone
        // decides and an empty result still cannot be picked up.
        cir.setReturnValue(hasStack);
    }

    /** Et on ne consomme aucun niveau. */
    @Inject(method = "onTake", at = @At("HEAD"))
    private void dornetor$noXp(Player player, ItemStack stack, CallbackInfo ci) {
        // Runs at HEAD, before the body of onTake uses cost, so the level deduction it performs
        // subtracts nothing.
        this.cost.set(0);
    }
}
