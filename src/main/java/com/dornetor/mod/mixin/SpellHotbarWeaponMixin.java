/*
 * After each spell-hotbar update, clears the engine's list of slots unless the weapon slot is
 * selected. Only the weapon slot's selection ever shows spells.
 */
package com.dornetor.mod.mixin;

import com.dornetor.mod.inventory.WeaponSlot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Empties Spell Engine's hotbar slots after each update whenever the weapon
 * slot isn't selected.
 */
@Mixin(targets = "net.spell_engine.client.input.SpellHotbar", remap = false)
public abstract class SpellHotbarWeaponMixin {

    /**
     * A raw List shadowing the engine's field; it is reassigned, not cleared, below.
     */
    @Shadow(remap = false) public List slots;

    @Inject(method = "update", at = @At("RETURN"), remap = false)
    private void dornetor$weaponOnlyInSlot(LocalPlayer player, Options options,
                                            CallbackInfoReturnable<Boolean> cir) {
        // With no player there is nothing to test, so the updated slots stay as they are.
        if (player == null) return;
        // This runs after update has returned, so it overrides whatever update built in the same
        // call.
        if (!WeaponSlot.selected(player)) {
            // A fresh mutable empty list rather than an immutable one.
            slots = new ArrayList<>();
        }
    }
}
