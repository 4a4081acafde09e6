/*
 * Renders every sentinel variant from one GeckoLib model and takes the texture, the glow texture
 * and the visible decoration bones from the entity's variant. preRender runs before each draw and
 * sets bone visibility on the shared baked model: it shows only the current variant's deco group,
 * shows the roots only for MOSS, and hides the torso stones that are out. Each of these bones is
 * set to hidden or shown on every frame, so one sentinel's state never carries over to the next
 * sentinel drawn with the same model.
 */
package com.dornetor.mod.client.entity;

import com.dornetor.mod.entity.MossSentinelEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Sentinelle : modele generique, texture, glow et decos choisis selon la
 * variante de l'entite.
 */
public class MossSentinelRenderer extends GeoEntityRenderer<MossSentinelEntity> {

    /**
     * Builds a resource location in the foxdeathmod namespace.
     */
    private static ResourceLocation rl(String p) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod", p);
    }

    public MossSentinelRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new DefaultedEntityGeoModel<MossSentinelEntity>(rl("moss_sentinel")) {
            @Override
            public ResourceLocation getTextureResource(MossSentinelEntity e) {
                // The variant id names the file as textures/entity/golem/<id>.png, so every
                // variant needs a texture under that name.
                return rl("textures/entity/golem/" + e.getVariant().id + ".png");
            }
        });
        this.shadowRadius = 0.6f;

        // Glow : une passe eyes avec la texture glow de la variante.
        addRenderLayer(new GeoRenderLayer<MossSentinelEntity>(this) {
            @Override
            public void render(PoseStack pose, MossSentinelEntity e, BakedGeoModel model,
                               RenderType t, MultiBufferSource buffers, VertexConsumer buffer,
                               float partialTick, int light, int overlay) {
                // The glow texture sits beside the base texture as <id>_glow.png. This layer has
                // no dormant or death check, so the glow shows in every state.
                RenderType glow = RenderType.eyes(
                        rl("textures/entity/golem/" + e.getVariant().id + "_glow.png"));
                getRenderer().reRender(model, pose, buffers, e, glow, buffers.getBuffer(glow),
                        partialTick, light, overlay, 0xFFFFFFFF);
            }
        });
    }

    @Override
    public void preRender(PoseStack pose, MossSentinelEntity e, BakedGeoModel model,
                          @Nullable MultiBufferSource buffers, @Nullable VertexConsumer buffer,
                          boolean isReRender, float partialTick, int light, int overlay, int colour) {
        // The parent runs first, and the bone flags set below are what the following draw uses.
        super.preRender(pose, e, model, buffers, buffer, isReRender, partialTick, light, overlay, colour);
        MossSentinelEntity.Variant v = e.getVariant();
        // Decos : un groupe deco_<variante> par variante dans le modele,
        // seul celui de la variante courante est visible.
        for (MossSentinelEntity.Variant o : MossSentinelEntity.Variant.values()) {
            // Each variant's deco_<id> bone is hidden unless it belongs to the current variant; a
            // bone the model lacks is skipped by ifPresent.
            model.getBone("deco_" + o.id).ifPresent(b -> b.setHidden(o != v));
        }
        // Les racines ne sont visibles que sur la sentinelle de mousse.
        model.getBone("roots").ifPresent(b -> b.setHidden(v != MossSentinelEntity.Variant.MOSS));

        // Les pierres sorties disparaissent du torse.
        int out = e.stonesOut();
        // Handles bones stone_0 to stone_2 and hides the first `out` of them. For example,
        // stonesOut 2 hides stone_0 and stone_1 and shows stone_2; 3 or more hides all three, and
        // 0 or less shows all three.
        for (int k = 0; k < 3; k++) {
            final int kk = k;
            model.getBone("stone_" + k).ifPresent(b -> b.setHidden(kk < out));
        }
    }

    /**
     * A death rotation of zero keeps the sentinel upright as it dies.
     */
    @Override
    protected float getDeathMaxRotation(MossSentinelEntity animatable) { return 0f; }
}
