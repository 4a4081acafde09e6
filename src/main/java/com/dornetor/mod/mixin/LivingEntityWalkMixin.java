/*
 * Replaces the walk-animation input for entities ShipDeckRiders knows about on the client. A
 * non-negative value from walk() is fed to updateWalkAnimation and vanilla's calculation is
 * cancelled. A negative value leaves vanilla to measure movement itself.
 */
package com.dornetor.mod.mixin;

/**
 * Côté client : si ShipDeckRiders fournit une valeur de marche pour l’entité (sur le pont
 * d’un navire), l’animation de marche en vient. Sinon, le calcul vanilla s'applique.
 */
@org.spongepowered.asm.mixin.Mixin(net.minecraft.world.entity.LivingEntity.class)
public abstract class LivingEntityWalkMixin {

    @org.spongepowered.asm.mixin.Shadow
    protected abstract void updateWalkAnimation(float posDelta);

    @org.spongepowered.asm.mixin.injection.Inject(method = "calculateEntityAnimation", at = @org.spongepowered.asm.mixin.injection.At("HEAD"), cancellable = true)
    private void dornetor$deckWalk(boolean includeHeight, org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        net.minecraft.world.entity.LivingEntity self = (net.minecraft.world.entity.LivingEntity) (Object) this;
        // The server side always keeps vanilla.
        if (!self.level().isClientSide) return;
        float w = com.dornetor.mod.client.ship.ShipDeckRiders.walk(self);
        // Negative is the no-value signal; zero still replaces vanilla's measured delta.
        if (w < 0) return;
        this.updateWalkAnimation(w);
        // Skips vanilla's own delta, so the animation is not updated twice in one call.
        ci.cancel();
    }
}
