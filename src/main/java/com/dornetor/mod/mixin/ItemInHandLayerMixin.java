/*
 * Hides the local player's off-hand shield on their own model whenever the selected hotbar slot is
 * not the first. Each check returns early, which falls back to vanilla rendering, so only the full
 * combination cancels.
 */
package com.dornetor.mod.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemInHandLayer.class)
public abstract class ItemInHandLayerMixin {

    @Inject(
            method = "renderArmWithItem",
            at = @At("HEAD"),
            cancellable = true
    )
    private void dornetor$hideBackedShield(LivingEntity livingEntity, ItemStack itemStack, ItemDisplayContext displayContext, HumanoidArm arm, PoseStack poseStack, MultiBufferSource buffer, int packedLight, CallbackInfo ci) {
        // This is an identity comparison with the client's own player, so other players and mobs
        // are never affected.
        if (Minecraft.getInstance().player != livingEntity) {
            return;
        }
        if (!(itemStack.getItem() instanceof ShieldItem)) {
            return;
        }
        if (livingEntity instanceof Player player) {
            // A shield held in the main hand does not match the off-hand stack, so it still
            // renders.
            if (!itemStack.equals(player.getItemBySlot(EquipmentSlot.OFFHAND))) {
                return;
            }
            // With hotbar slot 0 selected the shield draws normally. Any other slot hides it.
            if (player.getInventory().selected == 0) {
                return;
            }
            // Cancelling skips vanilla rendering for this arm's item only. Living entities that
            // are not players fall through without cancelling.
            ci.cancel();
            return;
        }
    }
}
