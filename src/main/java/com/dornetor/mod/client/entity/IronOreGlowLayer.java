/*
 * Redraws an ore node's baked model with the glow texture of its ore type under an eyes render
 * type, so the ore veins shine in the dark. Geode nodes (model 1) use the geode glow texture,
 * others the ore's block glow texture. Hidden nodes, such as those waiting to regrow, get no glow.
 */
package com.dornetor.mod.client.entity;

import com.dornetor.mod.entity.IronOreNodeEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/** Passe lumineuse des filons : texture glow du minerai, rendu eyes. */
public class IronOreGlowLayer extends GeoRenderLayer<IronOreNodeEntity> {

    public IronOreGlowLayer(IronOreNodeRenderer renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack pose, IronOreNodeEntity node, BakedGeoModel model, RenderType renderType,
                       MultiBufferSource buffers, VertexConsumer buffer, float partialTick,
                       int packedLight, int packedOverlay) {
        if (node.isInvisible()) return;
        IronOreNodeEntity.OreType ore = node.getOreType();
        ResourceLocation tex = node.getModel() == 1 ? ore.geodeGlowTexture : ore.glowTexture;
        RenderType glow = RenderType.eyes(tex);
        // Same baked model and pose as the base draw; opaque white leaves the texture untinted.
        getRenderer().reRender(model, pose, buffers, node, glow, buffers.getBuffer(glow),
                partialTick, packedLight, packedOverlay, 0xFFFFFFFF);
    }
}
