/*
 * Draws a separate mane model on top of a Cubee entity, but only when its model id is
 * cubee_unicorn. Each render call fetches the baked mane geometry, copies the rotation of the main
 * model's head bone onto the mane's head bone so the mane turns with the head, then redraws the
 * mane through the parent renderer with its own translucent texture, reusing the same pose stack,
 * light and overlay.
 */
package com.dornetor.mod.client.entity;

import com.dornetor.mod.entity.CubeeEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Optional;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.texture.AnimatableTexture;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class CubeeManeLayer extends GeoRenderLayer<CubeeEntity> {

    private static final ResourceLocation MANE_MODEL =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "geo/spells/cubee_unicorn_mane.geo.json");
    private static final ResourceLocation MANE_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/entity/cleric/cubee_unicorn_mane.png");

    public CubeeManeLayer(GeoRenderer<CubeeEntity> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, CubeeEntity animatable, BakedGeoModel bakedModel,
                       RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                       float partialTick, int packedLight, int packedOverlay) {

        // Any other model id skips the layer; calling equals on the literal also gives false for a
        // null id instead of throwing.
        if (!"cubee_unicorn".equals(animatable.getModelId())) return;

        BakedGeoModel maneModel = getGeoModel().getBakedModel(MANE_MODEL);

        Optional<GeoBone> mainHead = bakedModel.getBone("head");
        Optional<GeoBone> maneHead = maneModel.getBone("head");
        // Both models must have a bone named head; if either lacks one, the mane is not drawn at
        // all rather than drawn unaligned.
        if (mainHead.isEmpty() || maneHead.isEmpty()) return;

        GeoBone mainHeadBone = mainHead.get();
        GeoBone maneHeadBone = maneHead.get();
        // Only rotation is copied, not position or scale, and it is set again on every call
        // because the main head's rotation changes as it animates.
        maneHeadBone.updateRotation(mainHeadBone.getRotX(), mainHeadBone.getRotY(), mainHeadBone.getRotZ());

        // Lets GeckoLib update the mane texture if it is animated before it is bound below.
        AnimatableTexture.setAndUpdate(MANE_TEXTURE);
        RenderType maneRenderType = RenderType.entityTranslucent(MANE_TEXTURE);
        VertexConsumer maneBuffer = bufferSource.getBuffer(maneRenderType);

        // The last argument is the colour, with every channel at full, so the mane texture is
        // drawn untinted and at its own alpha.
        getRenderer().reRender(
                maneModel, poseStack, bufferSource, animatable, maneRenderType, maneBuffer,
                partialTick, packedLight, packedOverlay, 0xFFFFFFFF
        );
    }
}
