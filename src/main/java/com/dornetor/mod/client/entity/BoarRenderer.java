/*
 * Renders the boar through GeckoLib, choosing the adult or baby texture per entity. Just before
 * each draw it adjusts bones on the baked model: tusks follow sex, the head is enlarged on babies,
 * and the mane is hidden on them. Every flag and scale is written both ways on every frame, so
 * state left by one boar never carries into the next.
 */
package com.dornetor.mod.client.entity;

import com.dornetor.mod.entity.BoarEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** GeckoLib renderer for the boar. */
public class BoarRenderer extends GeoEntityRenderer<BoarEntity> {

    private static final ResourceLocation ADULT = ResourceLocation
            .fromNamespaceAndPath("foxdeathmod", "textures/entity/boar.png");
    private static final ResourceLocation BABY = ResourceLocation
            .fromNamespaceAndPath("foxdeathmod", "textures/entity/boar_baby.png");

    public BoarRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new DefaultedEntityGeoModel<BoarEntity>(
                ResourceLocation.fromNamespaceAndPath("foxdeathmod", "boar"))
        {
            @Override
            public ResourceLocation getTextureResource(BoarEntity boar) {
                // Chosen on each call, so a baby that grows up switches texture without any extra
                // state.
                return boar.isBaby() ? BABY : ADULT;
            }
        });
        this.shadowRadius = 0.6F;
        // Shrinks the whole model to 85%, on top of the head scale applied in preRender.
        withScale(0.85F);
    }

    @Override
    public void preRender(PoseStack poseStack, BoarEntity boar, BakedGeoModel model,
                          MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                          float partialTick, int packedLight, int packedOverlay, int color)
    {
        // show the tusks only on male boars
        model.getBone("tusks").ifPresent(bone -> bone.setHidden(!boar.isMale()));

        // adult vs baby head and mane
        float headScale = boar.isBaby() ? 1.4F : 1.0F;

        // A baby's head is drawn at 1.4 times its modelled size and an adult's at 1.0, which also
        // restores the bone after a baby was drawn.
        model.getBone("head").ifPresent(bone -> {
            bone.setScaleX(headScale);
            bone.setScaleY(headScale);
            bone.setScaleZ(headScale);
        });

        float maneVisible = boar.isBaby() ? 0.0F : 1.0F; // no mane on a baby boar
        model.getBone("mane").ifPresent(bone -> bone.setHidden(maneVisible == 0.0F));

        super.preRender(poseStack, boar, model, bufferSource, buffer, isReRender,
                partialTick, packedLight, packedOverlay, color);
    }

    @Override
    protected float getDeathMaxRotation(BoarEntity boar) {
        // Zero keeps the dying boar upright instead of tipping it sideways.
        return 0.0F;
    }
}
