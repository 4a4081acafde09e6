/*
 * Lets the card table hide chosen entities. Before vanilla's culling test, TableCartes3D.cacher is
 * asked about each entity, and a true answer makes shouldRender return false.
 */
package com.dornetor.mod.mixin;

import com.dornetor.mod.client.cartes.TableCartes3D;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Ne dessine pas les entités que la table de cartes demande de cacher.
 */
@Mixin(EntityRenderDispatcher.class)
public abstract class CartesHideMixin {

    /**
     * Only forces false. When cacher says no, nothing is set and vanilla's frustum test decides as
     * usual, so this never forces an entity to render.
     */
    @Inject(method = "shouldRender", at = @At("HEAD"), cancellable = true)
    private void foxdeathmod$cartesHide(Entity entity, Frustum frustum, double camX, double camY, double camZ,
                                        CallbackInfoReturnable<Boolean> cir) {
        if (TableCartes3D.cacher(entity)) cir.setReturnValue(false);
    }
}
