/*
 * Renders the root queen from the default "root_queen" GeckoLib model. A glow layer redraws the
 * baked model with root_queen_glow.png under an eyes render type, after the base draw on every
 * frame. The layer returns early while the queen is dormant or dying, so only an active queen
 * glows, and a zero death rotation keeps the model upright as it dies.
 */
package com.dornetor.mod.client.entity;

import com.dornetor.mod.entity.RootQueenEntity;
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
 * Reine-racine : glow en passe eyes, cache pendant la dormance et a la mort.
 */
public class RootQueenRenderer extends GeoEntityRenderer<RootQueenEntity> {

    private static ResourceLocation rl(String p) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod", p);
    }

    public RootQueenRenderer(EntityRendererProvider.Context ctx) {
        // DefaultedEntityGeoModel builds the geo, texture and animation paths from the single name
        // root_queen.
        super(ctx, new DefaultedEntityGeoModel<>(rl("root_queen")));
        this.shadowRadius = 1.3f;
        addRenderLayer(new GeoRenderLayer<RootQueenEntity>(this) {
            @Override
            public void render(PoseStack pose, RootQueenEntity e, BakedGeoModel m,
                               RenderType t, MultiBufferSource bs,
                               VertexConsumer b, float pt, int light, int ov) {
                if (e.isDormant() || e.isDeadOrDying()) return;
                RenderType glow = RenderType.eyes(rl("textures/entity/root_queen_glow.png"));
                // Opaque white leaves the glow texture untinted.
                getRenderer().reRender(m, pose, bs, e, glow, bs.getBuffer(glow), pt, light, ov, 0xFFFFFFFF);
            }
        });
    }

    @Override
    protected float getDeathMaxRotation(RootQueenEntity e) { return 0f; }
}
