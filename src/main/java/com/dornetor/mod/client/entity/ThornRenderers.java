/*
 * Holds the renderers of the plant creatures; each is a GeckoLib renderer built from a default
 * model name plus the shared glow helper. glow() attaches a layer that redraws the baked model
 * with a given glow texture under an eyes render type, skipped once the entity is dead or dying.
 * Vine also stretches its seg0 bone from the entity's stretch() and lifts the whole model by its
 * hitbox height. simple() builds a plain renderer for any living GeckoLib entity from a name
 * alone.
 */
package com.dornetor.mod.client.entity;

import com.dornetor.mod.entity.GuardianStatueEntity;
import com.dornetor.mod.entity.ThornVineEntity;
import com.dornetor.mod.entity.ThornlingEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Les créatures-plantes : geo simple et une passe de glow sur chacune.
 */
public final class ThornRenderers {

    private ThornRenderers() {}

    private static ResourceLocation rl(String p) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod", p);
    }

    /** Seconde passe eyes avec la texture glow donnée, coupée à la mort. */
    private static <T extends LivingEntity & GeoEntity> void glow(GeoEntityRenderer<T> r,
                                                                  String tex) {
        // The glow texture path is resolved again on each render, and the layer draws through the
        // renderer it was built with, using getRenderer().
        r.addRenderLayer(new GeoRenderLayer<T>(r) {
            @Override
            public void render(PoseStack pose, T e, BakedGeoModel m, RenderType t, MultiBufferSource bs,
                               VertexConsumer b, float pt, int light, int ov) {
                // Only death stops the glow here; unlike the root queen's layer, there is no
                // dormant check.
                if (e.isDeadOrDying()) return;
                RenderType glow = RenderType.eyes(rl(tex));
                getRenderer().reRender(m, pose, bs, e, glow, bs.getBuffer(glow), pt, light, ov, 0xFFFFFFFF);
            }
        });
    }

    // Vine

    public static class Vine extends GeoEntityRenderer<ThornVineEntity> {
        public Vine(EntityRendererProvider.Context ctx) {
            super(ctx, new DefaultedEntityGeoModel<ThornVineEntity>(rl("thorn_vine")) {
                @Override
                public void setCustomAnimations(ThornVineEntity e, long iid,
                                                AnimationState<ThornVineEntity> state) {
                    // The parent applies the regular animation first, and seg0's Y scale then
                    // overrides whatever that animation set.
                    super.setCustomAnimations(e, iid, state);
                    // Tige extensible : le segment seg0 s'étire selon stretch().
                    GeoBone seg = this.getAnimationProcessor().getBone("seg0");
                    // A model without a seg0 bone keeps its animation unchanged.
                    if (seg == null) return;
                    // A stretch of zero or below gives scale 1. A positive stretch is divided by
                    // 2.6 and clamped to at least 1, so the stem never shrinks: stretch 1.3 gives
                    // 1, and 5.2 gives 2.
                    float target = e.stretch() <= 0f
                            ? 1f : Math.max(1f, e.stretch() / 2.6f); // au repos, échelle 1
                    seg.setScaleY(target);
                }
            });
            this.shadowRadius = 0f;
            glow(this, "textures/entity/thorn_vine_glow.png");
        }

        @Override
        protected float getDeathMaxRotation(ThornVineEntity e) {
            // A death rotation of zero keeps the vine upright as it dies.
            return 0;
        }

        @Override
        public void render(ThornVineEntity e, float yaw, float pt, PoseStack pose, MultiBufferSource bs, int light) {
            // le modele est remonte de la hauteur de la hitbox
            pose.pushPose();
            // The push/pop pair keeps this upward translation from leaking into whatever is drawn
            // next on the same pose stack.
            pose.translate(0, e.getBbHeight(), 0);
            super.render(e, yaw, pt, pose, bs, light);
            pose.popPose();
        }
    }

    // Thornling

    public static class Thornling extends GeoEntityRenderer<ThornlingEntity> {
        public Thornling(EntityRendererProvider.Context ctx) {
            super(ctx, new DefaultedEntityGeoModel<>(rl("thornling")));
            this.shadowRadius = 0.35f;
            glow(this, "textures/entity/thornling_glow.png");
        }
    }

    // Guardian statue

    public static class GuardianStatue extends GeoEntityRenderer<GuardianStatueEntity> {
        public GuardianStatue(EntityRendererProvider.Context ctx) {
            super(ctx, new DefaultedEntityGeoModel<>(rl("guardian_statue")));
            this.shadowRadius = 0.6f;
            glow(this, "textures/entity/guardian_statue_glow.png");
        }
    }

    /** Renderer générique : geo par défaut du nom donné et glow `<nom>_glow.png`. */
    public static <T extends LivingEntity & GeoEntity> GeoEntityRenderer<T> simple(
            EntityRendererProvider.Context ctx, String name, float shadow) {
        GeoEntityRenderer<T> r =
                new GeoEntityRenderer<>(ctx, new DefaultedEntityGeoModel<T>(rl(name)));
        // A scale of 1 leaves the model at its natural size.
        r.withScale(1f);
        // The glow file follows the name, so name "x" needs textures/entity/x_glow.png to exist.
        glow(r, "textures/entity/" + name + "_glow.png");
        return r;
    }
}
