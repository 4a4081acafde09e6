/*
 * Renders the goblin with GeckoLib's defaulted resource naming, a small shadow, an always-on
 * emissive layer and no death tilt.
 */
package com.dornetor.mod.client.entity;

import com.dornetor.mod.entity.GoblinEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * The Goblin renderer. GeckoLib resolves the model, texture and animation
 * resources from the "goblin" id, and an emissive layer re-draws the model
 * with the glow texture so it shines in the dark.
 */
public class GoblinRenderer extends GeoEntityRenderer<GoblinEntity> {

    /**
     * Built once and reused every frame, unlike the glow paths other renderers here build per
     * frame.
     */
    private static final ResourceLocation GLOW =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/entity/goblin_glow.png");

    public GoblinRenderer(EntityRendererProvider.Context ctx) {
        // The goblin id expands to geo/entity/goblin.geo.json,
        // animations/entity/goblin.animation.json and textures/entity/goblin.png.
        super(ctx, new DefaultedEntityGeoModel<>(
                ResourceLocation.fromNamespaceAndPath("foxdeathmod", "goblin")));
        this.shadowRadius = 0.4f;

        this.addRenderLayer(new GeoRenderLayer<GoblinEntity>(this) {
            @Override
            public void render(PoseStack pose, GoblinEntity animatable, BakedGeoModel bakedModel,
                               RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                               float partialTick, int packedLight, int packedOverlay) {
                // With no death check, the glow keeps drawing while the goblin dies and lies at
                // its unrotated angle.
                RenderType glow = RenderType.eyes(GLOW);
                // Replays the same baked model and pose into the eyes buffer, full-bright whatever
                // packedLight is; the white tint keeps the glow texture's colours.
                getRenderer().reRender(bakedModel, pose, bufferSource, animatable,
                        glow, bufferSource.getBuffer(glow), partialTick, packedLight, packedOverlay, 0xFFFFFFFF);
            }
        });
    }

    // No death tilt: the corpse is not rotated when the goblin dies.
    @Override
    protected float getDeathMaxRotation(GoblinEntity animatable) {
        return 0f;
    }
}
