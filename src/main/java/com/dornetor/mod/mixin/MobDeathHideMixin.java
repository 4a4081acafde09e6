/*
 * Stops drawing a living entity once its death animation has begun, but only for entities that
 * MobGibsOverlay reports as supported. Living entities and unsupported types render normally.
 */
package com.dornetor.mod.mixin;

import com.dornetor.mod.client.combat.MobGibsOverlay;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntityRenderer.class)
public abstract class MobDeathHideMixin<T extends LivingEntity> {

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void foxdeathmod$hideMobCorpse(T entity, float entityYaw, float partialTicks, PoseStack poseStack, net.minecraft.client.renderer.MultiBufferSource buffer, int packedLight, CallbackInfo ci) {
        // deathTime is zero while the entity is alive and counts up after death, so a positive
        // value marks the dying phase.
        if (entity.deathTime <= 0) {
            return;
        }
        if (!MobGibsOverlay.isSupported(entity)) {
            return;
        }
        // Cancelling at HEAD skips the whole vanilla render for this entity on this frame.
        ci.cancel();
    }
}
