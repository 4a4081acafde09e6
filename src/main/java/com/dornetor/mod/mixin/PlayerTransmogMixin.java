/*
 * Substitutes cosmetic gear in Player.getItemBySlot. Every caller of that method on a player, not
 * only rendering, gets the stack TransmogState returns for the slot whenever one is given.
 */
package com.dornetor.mod.mixin;

import com.dornetor.mod.client.armor.TransmogState;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Transmog vestimentaire : si TransmogState donne une apparence pour ce slot,
 * {@code Player#getItemBySlot} renvoie la cosmétique au lieu de l’équipement réel.
 */
@Mixin(Player.class)
public abstract class PlayerTransmogMixin {

    @Inject(method = "getItemBySlot", at = @At("HEAD"), cancellable = true)
    private void dornetor$transmog(EquipmentSlot slot, CallbackInfoReturnable<ItemStack> cir) {
        ItemStack cosmetic = TransmogState.cosmeticFor((Player) (Object) this, slot);
        // Null means no override, and vanilla's slot lookup then runs. A non-null empty stack
        // would instead hide the real item.
        if (cosmetic != null) cir.setReturnValue(cosmetic);
    }
}
