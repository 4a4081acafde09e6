/*
 * Groups the GeckoLib renderers for small critters. Critter is the shared base: its model derives
 * geometry and animation from a renderer name, resolves the texture per entity from texture(),
 * sets the shadow size and disables the death roll. Squirrel and Hedgehog extend it only to toggle
 * one variant-specific bone before each draw. Butterfly builds its own model the same way but
 * needs a no-cull cutout render type and no shadow.
 */
package com.dornetor.mod.client.entity;

import com.dornetor.mod.entity.ButterflyEntity;
import com.dornetor.mod.entity.CritterEntity;
import com.dornetor.mod.entity.HedgehogEntity;
import com.dornetor.mod.entity.SquirrelEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * GeckoLib renderers for the critters, one file for all.
 * Textures follow the renderer name: textures/entity/&lt;name&gt;/&lt;texture&gt;.png.
 */
public final class CritterRenderers {

    private CritterRenderers() {
    }

    /**
     * Every resource in these renderers lives in the foxdeathmod namespace.
     */
    private static ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod", path);
    }

    /** Generic renderer: textures/entity/{name}/{texture}.png. */
    public static class Critter<T extends CritterEntity> extends GeoEntityRenderer<T> {

        public Critter(EntityRendererProvider.Context ctx, String name, float shadow) {
            super(ctx, new DefaultedEntityGeoModel<T>(rl(name)) {
                @Override
                public ResourceLocation getTextureResource(T e) {
                    // Resolved on every call; e.g. name squirrel with texture() returning grey
                    // gives textures/entity/squirrel/grey.png, so a changed texture string shows
                    // on the next frame.
                    return rl("textures/entity/" + name + "/" + e.texture() + ".png");
                }
            });
            // Shadow radius is supplied per subclass: 0.25 for the squirrel, 0.3 for the hedgehog.
            this.shadowRadius = shadow;
        }

        @Override
        protected float getDeathMaxRotation(T e) {
            return 0.0F; // no roll on death
        }
    }

    /** Squirrel: <em>tufts</em> bone only on variant 0. */
    public static class Squirrel extends Critter<SquirrelEntity> {

        public Squirrel(EntityRendererProvider.Context ctx) {
            super(ctx, "squirrel", 0.25F);
        }

        @Override
        public void preRender(PoseStack ps, SquirrelEntity e, BakedGeoModel model,
                              MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                              float partialTick, int packedLight, int packedOverlay, int color) {
            // Hidden is set explicitly for every variant, so no visibility left over from another
            // squirrel remains on the model.
            model.getBone("tufts").ifPresent(b -> b.setHidden(e.getVariant() != 0));

            super.preRender(ps, e, model, bufferSource, buffer, isReRender, partialTick,
                    packedLight, packedOverlay, color);
        }
    }

    /** Hedgehog: large <em>ears_big</em> bone only on variant 2. */
    public static class Hedgehog extends Critter<HedgehogEntity> {

        public Hedgehog(EntityRendererProvider.Context ctx) {
            super(ctx, "hedgehog", 0.3F);
        }

        @Override
        public void preRender(PoseStack ps, HedgehogEntity e, BakedGeoModel model,
                              MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                              float partialTick, int packedLight, int packedOverlay, int color) {
            // Only variant 2 shows the big ears; every other variant hides them again before
            // drawing.
            model.getBone("ears_big").ifPresent(b -> b.setHidden(e.getVariant() != 2));

            super.preRender(ps, e, model, bufferSource, buffer, isReRender, partialTick,
                    packedLight, packedOverlay, color);
        }
    }

    /** Butterfly: no shadow, drawn cutout without back-face culling. */
    public static class Butterfly extends GeoEntityRenderer<ButterflyEntity> {

        public Butterfly(EntityRendererProvider.Context ctx) {
            super(ctx, new DefaultedEntityGeoModel<ButterflyEntity>(rl("butterfly")) {
                @Override
                public ResourceLocation getTextureResource(ButterflyEntity e) {
                    // Same per-entity texture lookup as Critter, but this class does not extend
                    // it, so it keeps the base renderer's default death rotation.
                    return rl("textures/entity/butterfly/" + e.texture() + ".png");
                }
            });
            this.shadowRadius = 0.0F;
        }

        @Override
        public RenderType getRenderType(ButterflyEntity e, ResourceLocation texture,
                                        MultiBufferSource bufferSource, float partialTick) {
            // Cutout discards fully transparent texels around the wing outline, and disabling
            // culling lets the single wing plane render from behind.
            return RenderType.entityCutoutNoCull(texture); // both wing sides visible
        }
    }
}
