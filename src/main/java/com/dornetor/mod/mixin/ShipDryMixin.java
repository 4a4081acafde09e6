package com.dornetor.mod.mixin;

import com.dornetor.mod.ship.ShipCollisions;
import com.dornetor.mod.ship.ShipDry;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Un navire est sec : couper les sons de pas et de nage quand le joueur est
 * dessus (drapeau client {@link ShipDry}, pont côté serveur).
 */
@Mixin(Entity.class)
public abstract class ShipDryMixin {

    // Sons de pas : côté client pour le joueur local, côté serveur pour les
    // joueurs sur le pont (les sons des autres joueurs sont émis par le serveur).
    @Inject(method = "playStepSound", at = @At("HEAD"), cancellable = true)
    private void dornetor$shipSteps(BlockPos pos, BlockState st, CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        if (self.level().isClientSide) {
            if (self instanceof Player p && p.isLocalPlayer() && ShipDry.localFootOnShip) ci.cancel();
        } else if (self instanceof ServerPlayer sp
                && ShipCollisions.onDeck(sp)) {
            ci.cancel(); // sur le pont d'un navire → sec
        }
    }

    // Son de nage du joueur local.
    @Inject(method = "waterSwimSound", at = @At("HEAD"), cancellable = true)
    private void dornetor$shipSwim(CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        if (!self.level().isClientSide) return;
        if (self instanceof Player p && p.isLocalPlayer() && ShipDry.localFootOnShip) ci.cancel();
    }

}
