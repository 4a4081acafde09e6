/*
 * Builds the GeckoLib renderers for the forge mobs, each adding an emissive layer that re-draws
 * the model with a glow texture. The automaton renderer resolves model and texture from the
 * entity's variant on every lookup, so one renderer draws both looks while they share one
 * animation file. The master uses the defaulted naming for "forge_master" and keeps its glow on at
 * all times. Both build their glow RenderType per frame through the shared rl helper.
 */
package com.dornetor.mod.client.entity;

import com.dornetor.mod.entity.ForgeAutomatonEntity;
import com.dornetor.mod.entity.ForgeMasterEntity;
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
 * GeckoLib renderers for the forge mobs: the shared {@link Automaton} (serves
 * both the plain and the gunner variant via the synced variant) and the {@link Master}.
 */
public final class ForgeRenderers {

    private ForgeRenderers() {}

    private static ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod", path);
    }

    /** The model/texture base name: gunner variant (1) or the plain automaton. */
    private static String name(ForgeAutomatonEntity animatable) {
        // Only variant 1 selects the gunner; 0 and every other value fall back to the plain
        // automaton name.
        return animatable.getVariant() == 1
                ? "forge_automaton_gunner" : "forge_automaton";
    }

    /**
     * Forge Automaton: model and texture resolved per synced variant, with a
     * self-lit emissive glow layer that is hidden while the automaton is dead or dying.
     */
    public static class Automaton extends GeoEntityRenderer<ForgeAutomatonEntity> {
        public Automaton(EntityRendererProvider.Context ctx) {
            // A plain GeoModel is needed because model and texture names change per entity while
            // the animation path stays fixed.
            super(ctx, new GeoModel<ForgeAutomatonEntity>() {
                @Override
                public ResourceLocation getModelResource(ForgeAutomatonEntity a) {
                    // A gunner reads geo/entity/forge_automaton_gunner.geo.json; any other variant
                    // reads geo/entity/forge_automaton.geo.json.
                    return rl("geo/entity/" + name(a) + ".geo.json");
                }

                @Override
                public ResourceLocation getTextureResource(ForgeAutomatonEntity a) {
                    return rl("textures/entity/" + name(a) + ".png");
                }

                @Override
                public ResourceLocation getAnimationResource(ForgeAutomatonEntity a) {
                    // Both variants play this one animation file on their own geometry.
                    return rl("animations/entity/forge_automaton.animation.json");
                }
            });
            this.shadowRadius = 0.5f;

            this.addRenderLayer(new GeoRenderLayer<ForgeAutomatonEntity>(this) {
                @Override
                public void render(PoseStack pose, ForgeAutomatonEntity animatable,
                                   BakedGeoModel bakedModel, RenderType renderType,
                                   MultiBufferSource bufferSource, VertexConsumer buffer,
                                   float partialTick, int packedLight, int packedOverlay) {
                    // isDeadOrDying is true once health reaches zero, so the glow turns off at the
                    // start of the death, not when the entity is removed.
                    if (animatable.isDeadOrDying()) return;
                    // Uses the same name() as the base texture, so each variant needs its own
                    // _glow.png beside it.
                    RenderType glow = RenderType.eyes(
                            rl("textures/entity/" + name(animatable) + "_glow.png"));
                    // The opaque white tint leaves the glow texture's colours unchanged, drawn
                    // full-bright over the base pass.
                    getRenderer().reRender(bakedModel, pose, bufferSource, animatable, glow,
                            bufferSource.getBuffer(glow), partialTick, packedLight,
                            packedOverlay, 0xFFFFFFFF);
                }
            });
        }
    }

    /** Forge Master: a larger mob with its own model/texture and an always-on glow layer. */
    public static class Master extends GeoEntityRenderer<ForgeMasterEntity> {
        public Master(EntityRendererProvider.Context ctx) {
            // Geometry, animation and texture all come from the single id forge_master.
            super(ctx, new DefaultedEntityGeoModel<>(rl("forge_master")));
            this.shadowRadius = 1.1f;
            this.withScale(1.25f);

            // There is no dead check here, so unlike the automaton's layer this glow keeps drawing
            // through the death.
            this.addRenderLayer(new GeoRenderLayer<ForgeMasterEntity>(this) {
                @Override
                public void render(PoseStack pose, ForgeMasterEntity animatable,
                                   BakedGeoModel bakedModel, RenderType renderType,
                                   MultiBufferSource bufferSource, VertexConsumer buffer,
                                   float partialTick, int packedLight, int packedOverlay) {
                    RenderType glow = RenderType.eyes(
                            rl("textures/entity/forge_master_glow.png"));
                    getRenderer().reRender(bakedModel, pose, bufferSource, animatable, glow,
                            bufferSource.getBuffer(glow), partialTick, packedLight,
                            packedOverlay, 0xFFFFFFFF);
                }
            });
        }

        @Override
        protected float getDeathMaxRotation(ForgeMasterEntity animatable) {
            // Zero tilt keeps the master upright while dying; the automaton has no such override
            // and keeps GeckoLib's default.
            return 0f;
        }
    }
}
