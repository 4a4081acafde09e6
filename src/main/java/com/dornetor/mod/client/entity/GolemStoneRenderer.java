/*
 * Draws the golem stone from one fixed geometry and animation, picking its base and glow textures
 * from the entity's variant id each time they are looked up, so any number of variants share one
 * renderer. The glow layer always runs, with no dead check, and each variant needs both its files
 * under textures/entity/golem/.
 */
package com.dornetor.mod.client.entity;

import com.dornetor.mod.entity.GolemStoneEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Renders the golem stone: one custom model, with the texture chosen per
 * {@link GolemStoneEntity#variant()} and an emissive layer re-drawing the
 * variant's glow texture on top.
 */
public class GolemStoneRenderer extends GeoEntityRenderer<GolemStoneEntity> {

    private static ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod", path);
    }

    public GolemStoneRenderer(EntityRendererProvider.Context ctx) {
        // A plain GeoModel is used because only the texture depends on the entity; the geometry
        // and animation paths are constant.
        super(ctx, new GeoModel<GolemStoneEntity>() {
            @Override
            public ResourceLocation getModelResource(GolemStoneEntity animatable) {
                return rl("geo/entity/golem_stone.geo.json");
            }

            @Override
            public ResourceLocation getTextureResource(GolemStoneEntity animatable) {
                // The variant id becomes the file name: an id v reads textures/entity/golem/v.png.
                return rl("textures/entity/golem/" + animatable.variant().id + ".png");
            }

            @Override
            public ResourceLocation getAnimationResource(GolemStoneEntity animatable) {
                return rl("animations/entity/golem_stone.animation.json");
            }
        });
        // The model draws 1.4 times larger while the shadow is set separately to a small 0.2
        // radius.
        this.withScale(1.4f);
        this.shadowRadius = 0.2f;

        this.addRenderLayer(new GeoRenderLayer<GolemStoneEntity>(this) {
            @Override
            public void render(PoseStack pose, GolemStoneEntity entity, BakedGeoModel bakedModel,
                               RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                               float partialTick, int packedLight, int packedOverlay) {
                // Built per frame from the current variant, so a variant change shows on the next
                // frame with no renderer rebuild; an id v reads v_glow.png beside its base
                // texture.
                RenderType glow = RenderType.eyes(rl("textures/entity/golem/" + entity.variant().id + "_glow.png"));
                // Redraws full-bright over the base pass with an opaque white tint that keeps the
                // glow colours.
                getRenderer().reRender(bakedModel, pose, bufferSource, entity, glow,
                        bufferSource.getBuffer(glow), partialTick, packedLight, packedOverlay, 0xFFFFFFFF);
            }
        });
    }
}
