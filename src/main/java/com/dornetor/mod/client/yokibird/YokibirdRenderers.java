/*
 * Factories for the three GeckoLib renderers of the Yokibird: adult, baby and egg. Each builds an
 * anonymous GeoModel that resolves model, texture and animation files under the foxdeathmod
 * namespace. That model is then wrapped in an anonymous GeoEntityRenderer subclass that sets the
 * shadow size and the render type. Adult and baby file names include the entity's colour id, so
 * each colour needs its own set of three files, while the egg uses one fixed set.
 */
package com.dornetor.mod.client.yokibird;

import com.dornetor.mod.client.mount.RiderBob;
import com.dornetor.mod.yokibird.YokibirdBabyEntity;
import com.dornetor.mod.yokibird.YokibirdEggEntity;
import com.dornetor.mod.yokibird.YokibirdEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class YokibirdRenderers {
    private YokibirdRenderers() {}

    /**
     * Builds a location in the mod namespace: rl("textures/entity/yokibird/egg.png") gives
     * foxdeathmod:textures/entity/yokibird/egg.png.
     */
    private static net.minecraft.resources.ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod", path);
    }

    /** Adult Yokibird, with model, texture and animation picked by colour. Each rendered bone is
     *  also handed to {@link RiderBob}. */
    public static GeoEntityRenderer<YokibirdEntity> adult(EntityRendererProvider.Context ctx) {
        return new GeoEntityRenderer<>(ctx, new GeoModel<YokibirdEntity>() {
            @Override public ResourceLocation getModelResource(YokibirdEntity e) {
                // The path is built from the entity's current colour each time GeckoLib asks for
                // it, so an adult with colour id X loads geo/entity/yokibird/adult_X.geo.json.
                return rl("geo/entity/yokibird/adult_" + e.getColor().id + ".geo.json");
            }

            @Override public ResourceLocation getTextureResource(YokibirdEntity e) {
                return rl("textures/entity/yokibird/adult_" + e.getColor().id + ".png");
            }

            @Override public ResourceLocation getAnimationResource(YokibirdEntity e) {
                return rl("animations/entity/yokibird/adult_" + e.getColor().id + ".animation.json");
            }
        }) {{ shadowRadius = 0.6f; }

            // Returning 0 keeps the dying body upright instead of letting it tip over. The shadow
            // radius is set in the instance initializer just above because it is a protected
            // renderer field.
            @Override protected float getDeathMaxRotation(YokibirdEntity entity) { return 0; }

            @Override public RenderType getRenderType(YokibirdEntity ent, ResourceLocation tex, net.minecraft.client.renderer.MultiBufferSource buf, float pt) {
                // With cutout, each texel is either drawn opaque or discarded, with no blending;
                // this replaces the renderer's default render type.
                return RenderType.entityCutout(tex);
            }

            // Renders the bone normally first, then hands it to RiderBob. Because super recurses
            // into the child bones, children reach RiderBob before their parent.
            @Override public void renderRecursively(PoseStack pose, YokibirdEntity entity, GeoBone bone, RenderType type,
                                                    net.minecraft.client.renderer.MultiBufferSource buffer, VertexConsumer vc,
                                                    boolean isReRender, float pt, int light, int overlay, int colour) {
                super.renderRecursively(pose, entity, bone, type, buffer, vc, isReRender, pt, light, overlay, colour);
                // Re-render passes are skipped, so each bone is reported only on the main render
                // pass.
                if (!isReRender) RiderBob.bone(entity, bone);
            }
        };
    }

    /** Baby Yokibird, with model, texture and animation picked by colour. */
    public static GeoEntityRenderer<YokibirdBabyEntity> baby(EntityRendererProvider.Context ctx) {
        // Uses the same colour-keyed lookup as the adult but with baby_ prefixes, a 0.35 shadow
        // and no RiderBob hook.
        return new GeoEntityRenderer<>(ctx, new GeoModel<YokibirdBabyEntity>() {
            @Override public ResourceLocation getModelResource(YokibirdBabyEntity e) {
                return rl("geo/entity/yokibird/baby_" + e.getColor().id + ".geo.json");
            }

            @Override public ResourceLocation getTextureResource(YokibirdBabyEntity e) {
                return rl("textures/entity/yokibird/baby_" + e.getColor().id + ".png");
            }

            @Override public ResourceLocation getAnimationResource(YokibirdBabyEntity e) {
                return rl("animations/entity/yokibird/baby_" + e.getColor().id + ".animation.json");
            }
        }) {{ shadowRadius = 0.35f; }

            // Keeps the dying body upright, as the adult renderer does.
            @Override protected float getDeathMaxRotation(YokibirdBabyEntity entity) { return 0; }

            @Override public RenderType getRenderType(YokibirdBabyEntity ent, ResourceLocation tex, net.minecraft.client.renderer.MultiBufferSource buf, float pt) {
                return RenderType.entityCutout(tex);
            }
        };
    }

    /** Yokibird egg — one model for every colour. */
    public static GeoEntityRenderer<YokibirdEggEntity> egg(EntityRendererProvider.Context ctx) {
        // Colour plays no part here: every egg uses the same three files, and the shadow radius
        // and death rotation keep the renderer defaults.
        return new GeoEntityRenderer<>(ctx, new GeoModel<YokibirdEggEntity>() {
            @Override public ResourceLocation getModelResource(YokibirdEggEntity e) {
                return rl("geo/entity/yokibird/egg.geo.json");
            }

            @Override public ResourceLocation getTextureResource(YokibirdEggEntity e) {
                return rl("textures/entity/yokibird/egg.png");
            }

            @Override public ResourceLocation getAnimationResource(YokibirdEggEntity e) {
                return rl("animations/entity/yokibird/egg.animation.json");
            }
        }) {
            @Override public RenderType getRenderType(YokibirdEggEntity ent, ResourceLocation tex, net.minecraft.client.renderer.MultiBufferSource buf, float pt) {
                return RenderType.entityCutout(tex);
            }
        };
    }
}
