package com.dornetor.mod.mixin;

import com.dornetor.mod.ship.ShipCollisions;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Ajuste le mouvement résolu du joueur local contre les navires : après la
 * collision vanilla, {@link ShipCollisions#collide} peut remplacer le vecteur.
 */
@Mixin(Entity.class)
public abstract class ShipCollideMixin {

    @Inject(method = "collide", at = @At("RETURN"), cancellable = true)
    private void dornetor$shipCollide(Vec3 movement, CallbackInfoReturnable<Vec3> cir) {
        Entity self = (Entity) (Object) this;
        // Joueur local seulement, et pas en passager.
        if (!self.level().isClientSide) return;
        if (!(self instanceof Player p) || !p.isLocalPlayer()) return;
        if (self.isPassenger()) return;

        Vec3 r = ShipCollisions.collide(self, cir.getReturnValue());
        if (r != null) cir.setReturnValue(r);
    }
}
