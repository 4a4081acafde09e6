package com.dornetor.mod.mixin;

import com.dornetor.mod.ship.ShipCollisions;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Permet de grimper sur un navire là où {@link ShipCollisions#climbable} le
 * signale, comme sur une échelle bloc, en plus des échelles vanilla.
 */
@Mixin(LivingEntity.class)
public abstract class ShipClimbMixin {

    @Inject(method = "onClimbable", at = @At("RETURN"), cancellable = true)
    private void dornetor$shipLadder(CallbackInfoReturnable<Boolean> cir) {
        if (cir.getReturnValueZ()) return; // vanilla (vraie échelle) — inchangé
        LivingEntity self = (LivingEntity) (Object) this;
        // Joueur seulement, ni spectateur ni passager.
        if (!(self instanceof Player p) || p.isSpectator() || p.isPassenger()) return;
        if (ShipCollisions.climbable(self)) {
            cir.setReturnValue(true);
        }
    }
}
