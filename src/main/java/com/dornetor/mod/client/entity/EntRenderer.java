/*
 * Renders the Ent from a defaulted GeckoLib model built from the id "ent". A layer draws the same
 * baked model again with an emissive glow texture, but only while the Ent is awake and alive.
 * Death does not tip it over. The nested Roots renderer draws the root spell from fixed drakonin
 * asset paths and skips drawing until the spell has erupted.
 */
package com.dornetor.mod.client.entity;

import com.dornetor.mod.entity.EntEntity;
import com.dornetor.mod.entity.EntRootsEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Renderers for the Ent and its root spell entity. The Ent gets an emissive
 * glow layer while it is active and alive.
 */
public class EntRenderer extends GeoEntityRenderer<EntEntity> {

    /**
     * This helper is static, so the nested Roots renderer shares it.
     */
    private static ResourceLocation rl(String p) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod", p);
    }

    public EntRenderer(EntityRendererProvider.Context ctx) {
        // The defaulted model derives its geo, texture and animation paths from the bare id.
        super(ctx, new DefaultedEntityGeoModel<>(rl("ent")));
        // Shadow radius of 1.0.
        this.shadowRadius = 1.0F;
        addRenderLayer(new GeoRenderLayer<EntEntity>(this) {
            @Override
            public void render(PoseStack pose, EntEntity e, BakedGeoModel model, RenderType rt,
                               MultiBufferSource buf, VertexConsumer vc, float pt, int light, int overlay) {
                // No glow while dormant or once it dies.
                if (e.isDormant() || e.isDeadOrDying()) return;
                // A full path is given because it goes straight into a RenderType rather than
                // through the model's lookup.
                ResourceLocation glow = rl("textures/entity/ent_glow.png");
                // Single self-illuminated layer.
                RenderType glowRT = RenderType.eyes(glow);
                // Reusing the baked model and pose lines the glow up with the base model. Opaque
                // white leaves the glow texture's colours as they are.
                getRenderer().reRender(model, pose, buf, e, glowRT,
                        buf.getBuffer(glowRT), pt, light, overlay, 0xFFFFFFFF);
            }
        });
    }

    @Override
    protected float getDeathMaxRotation(EntEntity e) {
        return 0F; // no fall-over rotation on death
    }

    /** Root spell entity: drawn only once it has erupted. */
    public static class Roots extends GeoEntityRenderer<EntRootsEntity> {
        public Roots(EntityRendererProvider.Context ctx) {
            // Every roots entity resolves to the same three files, and the render type is left at
            // the default.
            super(ctx, new GeoModel<EntRootsEntity>() {
                @Override
                public ResourceLocation getModelResource(EntRootsEntity e) {
                    return rl("geo/entity/drakonin/spell_roots.geo.json");
                }

                @Override
                public ResourceLocation getTextureResource(EntRootsEntity e) {
                    return rl("textures/entity/drakonin/spell_roots.png");
                }

                @Override
                public ResourceLocation getAnimationResource(EntRootsEntity e) {
                    return rl("animations/entity/drakonin/spell_roots.animation.json");
                }
            });
        }

        @Override
        public void render(EntRootsEntity e, float yaw, float pt, PoseStack pose, MultiBufferSource buf, int light) {
            // Before eruption the whole base render is skipped, so nothing at all is drawn for the
            // entity.
            if (e.erupted()) super.render(e, yaw, pt, pose, buf, light);
        }
    }
}
