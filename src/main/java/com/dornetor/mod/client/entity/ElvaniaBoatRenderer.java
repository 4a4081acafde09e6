/*
 * Draws the boat with a defaulted GeckoLib model built from its bare id and gives it a wide
 * shadow. After the main model, a layer draws the same baked model again with a glow texture in
 * the eyes render type. The glow pass is emissive. Orientation comes from the boat's own
 * interpolated yaw, not the body yaw the renderer passes in.
 */
package com.dornetor.mod.client.entity;

import com.dornetor.mod.entity.ElvaniaBoatEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Renders the Elvania boat geo model with an emissive glow layer.
 */
public class ElvaniaBoatRenderer extends GeoEntityRenderer<ElvaniaBoatEntity> {

    /**
     * Written as a full path with folder and extension, because this texture goes straight to a
     * RenderType rather than through the model's path lookup.
     */
    private static final ResourceLocation GLOW =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/entity/elvania_boat_glow.png");

    public ElvaniaBoatRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new DefaultedEntityGeoModel<>(
                // GeckoLib resolves assets relative to geo/, animations/ and textures/,
                // so give the bare id — it appends geo/entity/ etc. itself.
                ResourceLocation.fromNamespaceAndPath("foxdeathmod", "elvania_boat")));
        // The shadow is 1.6 blocks in radius, larger than the default, to suit the boat's wide
        // hull.
        this.shadowRadius = 1.6F;
        // Self-illuminated glow texture drawn over the boat.
        addRenderLayer(new GeoRenderLayer<ElvaniaBoatEntity>(this) {
            @Override
            public void render(PoseStack pose, ElvaniaBoatEntity a, BakedGeoModel model, RenderType rt,
                               MultiBufferSource buf, VertexConsumer vc, float pt, int light, int overlay) {
                // The eyes render type is emissive. The layer runs after the main model and reuses
                // its pose, so the glow sits exactly on top of the hull.
                RenderType glow = RenderType.eyes(GLOW);
                // Opaque white vertex colour leaves the glow texture's own colours unchanged.
                getRenderer().reRender(model, pose, buf, a, glow,
                        buf.getBuffer(glow), pt, light, overlay, 0xFFFFFFFF);
            }
        });
    }

    @Override
    protected void applyRotations(ElvaniaBoatEntity boat, PoseStack pose, float ageInTicks, float rotationYaw,
                                  float partialTick, float nativeScale) {
        // Rotate by the boat's own interpolated yaw instead of the supplied body yaw.
        float yaw = Mth.rotLerp(partialTick, boat.yRotO, boat.getYRot());
        // The rest of the base rotation steps run with the interpolated yaw in place of the
        // supplied one.
        super.applyRotations(boat, pose, ageInTicks, yaw, partialTick, nativeScale);
    }
}
