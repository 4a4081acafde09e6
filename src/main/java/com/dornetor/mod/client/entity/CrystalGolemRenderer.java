/*
 * Renders the crystal golem and its spikes with GeckoLib, each with an extra layer built by
 * glow(). That layer draws the baked model a second time with an emissive render type over a _glow
 * texture, gated by a predicate: the golem glows until it starts dying, and a spike always glows.
 * Spikes skip rendering entirely, layers included, until erupted, and orient themselves by yaw
 * alone.
 */
package com.dornetor.mod.client.entity;

import com.dornetor.mod.entity.CrystalGolemEntity;
import com.dornetor.mod.entity.CrystalSpikeEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.function.Predicate;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * GeckoLib renderer for the crystal golem and its erupting spikes.
 * An emissive layer re-draws the geo with a glow texture.
 */
public class CrystalGolemRenderer extends GeoEntityRenderer<CrystalGolemEntity> {

    private static ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod", path);
    }

    /**
     * Emissive overlay of {@code <texture>_glow.png}, drawn only while
     * {@code lit} holds for the animatable.
     */
    private static <T extends GeoAnimatable> GeoRenderLayer<T> glow(
            final GeoRenderer<T> renderer, final String texture, final Predicate<T> lit)
    {
        return new GeoRenderLayer<T>(renderer) {
            @Override
            public void render(PoseStack poseStack, T animatable, BakedGeoModel bakedModel,
                               RenderType renderType, MultiBufferSource bufferSource,
                               VertexConsumer buffer, float partialTick, int packedLight,
                               int packedOverlay)
            {
                // When the predicate fails nothing extra is drawn, leaving only the base texture.
                if (!lit.test(animatable))
                    return;

                // RenderType.eyes draws at full brightness regardless of world light; e.g.
                // crystal_golem resolves textures/entity/crystal_golem_glow.png.
                RenderType glow = RenderType.eyes(
                        rl("textures/entity/" + texture + "_glow.png"));
                getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable,
                        glow, bufferSource.getBuffer(glow), partialTick, packedLight,
                        packedOverlay, -1);
            }
        };
    }

    public CrystalGolemRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new DefaultedEntityGeoModel<>(rl("crystal_golem")));
        this.shadowRadius = 1.3F;
        // The glow switches off once the golem is dead or dying, so the corpse shows only its
        // unlit texture.
        addRenderLayer(glow(this, "crystal_golem", e -> !e.isDeadOrDying()));
    }

    @Override
    protected float getDeathMaxRotation(CrystalGolemEntity entity) {
        // Zero disables the sideways death tip, so the golem dies upright.
        return 0.0F;
    }

    /** The erupting spikes: invisible until erupted. */
    public static class Spike extends GeoEntityRenderer<CrystalSpikeEntity> {

        public Spike(EntityRendererProvider.Context ctx) {
            super(ctx, new DefaultedEntityGeoModel<>(rl("crystal_spike")));
            addRenderLayer(glow(this, "crystal_spike", e -> true));
        }

        @Override
        public void render(CrystalSpikeEntity entity, float yaw, float partialTick,
                           PoseStack poseStack, MultiBufferSource bufferSource, int packedLight)
        {
            // Before eruption the whole base render is skipped, so neither the model nor its glow
            // layer appears.
            if (entity.erupted())
                super.render(entity, yaw, partialTick, poseStack, bufferSource, packedLight);
        }

        @Override
        protected void applyRotations(CrystalSpikeEntity entity, PoseStack poseStack,
                                      float ageInTicks, float rotationYaw, float partialTick,
                                      float nativeScale)
        {
            // Replaces the base rotations entirely, so only yaw applies; with yRot 90 the spike
            // turns 180 - 90 = 90 degrees about Y.
            poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - entity.getYRot()));
        }
    }
}
