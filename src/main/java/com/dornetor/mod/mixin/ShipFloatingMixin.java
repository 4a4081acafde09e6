package com.dornetor.mod.mixin;

import com.dornetor.mod.ship.ShipCollisions;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * {@code noBlocksAround} sert à détecter un joueur qui flotte sans bloc autour
 * de lui (kick "flying"). Sur un navire le joueur n'a pas de bloc du monde
 * autour : on renvoie faux quand il est proche d'un navire.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ShipFloatingMixin {

    @Inject(method = "noBlocksAround", at = @At("HEAD"), cancellable = true)
    private void dornetor$onShip(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        if (ShipCollisions.nearShip(entity)) {
            cir.setReturnValue(false); // près d'un navire => jamais « pas de bloc » (pas de kick)
        }
    }
}
