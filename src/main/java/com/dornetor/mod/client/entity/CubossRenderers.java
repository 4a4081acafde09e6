/*
 * Builds GeckoLib renderers for the boss family: bosses, minions, pillars, bullets, effect
 * entities and habitats, each from a static factory that takes the renderer context. Most
 * factories share NamedModel, which turns one name per entity into matching geo, texture and
 * animation paths under the cuboss folders. The three asset files must therefore share that base
 * name. Each factory then adds its own tweaks: a fixed or per-entity scale, a cutout render type,
 * a yaw-only rotation, or hiding effect bones. Habitat builds a separate model because its paths
 * sit under habitat folders and come from the entity's design.
 */
package com.dornetor.mod.client.entity;

import com.dornetor.mod.entity.HabitatEntity;
import com.dornetor.mod.entity.cuboss.CubossBase;
import com.dornetor.mod.entity.cuboss.CubossMinion;
import com.dornetor.mod.entity.cuboss.CubossVfxEntity;
import com.dornetor.mod.entity.cuboss.FrostPillarEntity;
import com.dornetor.mod.entity.cuboss.SlimeBulletEntity;
import com.dornetor.mod.entity.cuboss.SlimeMinionEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.function.Function;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Renderers for the Cube Boss entities, their minions, projectiles, pillars,
 * effects and the habitat. Each one loads geo/animations/texture from a path
 * derived from its name.
 */
public final class CubossRenderers {

    /**
     * Private constructor, because the class only holds static factories.
     */
    private CubossRenderers() {}

    /**
     * Every asset is in the foxdeathmod namespace, and the path is used unchanged, so callers must
     * include the folder and the extension.
     */
    private static ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod", path);
    }

    /** Per-animatable resource resolver from a name function. */
    private static class NamedModel<T extends GeoAnimatable> extends GeoModel<T> {
        /**
         * The name function is applied on every resource lookup rather than cached, so an entity
         * whose name changes gets new assets on the next lookup. For example, a name of "x" gives
         * geo/entity/cuboss/x.geo.json, textures/entity/cuboss/x.png and
         * animations/entity/cuboss/x.animation.json.
         */
        private final Function<T, String> name;

        NamedModel(Function<T, String> name) {
            this.name = name;
        }

        @Override
        public ResourceLocation getModelResource(T e) {
            return rl("geo/entity/cuboss/" + name.apply(e) + ".geo.json");
        }

        @Override
        public ResourceLocation getTextureResource(T e) {
            return rl("textures/entity/cuboss/" + name.apply(e) + ".png");
        }

        @Override
        public ResourceLocation getAnimationResource(T e) {
            return rl("animations/entity/cuboss/" + name.apply(e) + ".animation.json");
        }

        @Override
        public RenderType getRenderType(T animatable, ResourceLocation texture) {
            // Translucent is the default for every NamedModel user; only the bullet factory
            // replaces it.
            return RenderType.entityTranslucent(texture);
        }
    }

    /** Boss model with effect-group visibility driven by AI state. */
    private static final class BossModel<T extends CubossBase> extends NamedModel<T> {
        BossModel() {
            // Each boss instance chooses its own assets through modelId, so one model class serves
            // every boss variant.
            super(CubossBase::modelId);
        }

        @Override
        public void setCustomAnimations(T e, long id, AnimationState<T> state) {
            // The base custom-animation step runs first, and only then is bone visibility
            // adjusted.
            super.setCustomAnimations(e, id, state);
            // Both effect groups are hidden while the boss has AI turned off or restAnim returns
            // true. Because false is also passed to setHidden, the groups reappear as soon as
            // neither condition holds.
            boolean hide = e.isNoAi() || e.restAnim();
            // ifPresent turns a missing bone into a no-op, so a boss model that lacks either group
            // still renders.
            getBone("all_ef").ifPresent(b -> b.setHidden(hide));
            getBone("allvfx").ifPresent(b -> b.setHidden(hide));
        }
    }

    public static <T extends CubossBase> GeoEntityRenderer<T> boss(EntityRendererProvider.Context ctx, float scale) {
        GeoEntityRenderer<T> r = new GeoEntityRenderer<T>(ctx, new BossModel<T>()) {
            // No tip-over on death
            @Override
            protected float getDeathMaxRotation(T e) {
                return 0.0F;
            }

            // No red hurt tint while dying
            @Override
            public int getPackedOverlay(T e, float u, float partialTick) {
                // A living boss keeps the base overlay, so the hurt tint is suppressed only during
                // death.
                return e.isDeadOrDying() ? OverlayTexture.NO_OVERLAY : super.getPackedOverlay(e, u, partialTick);
            }
        };
        // The caller's scale is applied to the model, so one factory can serve bosses of different
        // sizes.
        r.withScale(scale);
        return r;
    }

    public static <T extends CubossMinion> GeoEntityRenderer<T> frostyMinion(EntityRendererProvider.Context ctx, float scale) {
        // Minions pick assets per instance through modelId and keep the default translucent type
        // and the default rotations.
        GeoEntityRenderer<T> r = new GeoEntityRenderer<>(ctx, new NamedModel<T>(CubossMinion::modelId));
        r.withScale(scale);
        return r;
    }

    public static GeoEntityRenderer<FrostPillarEntity> pillar(EntityRendererProvider.Context ctx) {
        // Every pillar uses the same fixed asset name, whatever its state.
        GeoEntityRenderer<FrostPillarEntity> r = new GeoEntityRenderer<FrostPillarEntity>(
                ctx, new NamedModel<FrostPillarEntity>(e -> "frosty_snow_pillar")) {
            @Override
            protected void applyRotations(FrostPillarEntity e, PoseStack pose, float age, float yaw, float partialTick, float nativeScale) {
                // This replaces the base rotation step completely, with no interpolation and no
                // death tilt. The rotation is 180 minus the current yaw, so a yaw of 0 turns the
                // model 180 degrees and a yaw of 90 turns it 90 degrees.
                pose.mulPose(Axis.YP.rotationDegrees(180.0F - e.getYRot()));
            }
        };
        // Pillars always draw at 1.5 times model size.
        r.withScale(1.5F);
        return r;
    }

    public static GeoEntityRenderer<SlimeMinionEntity> minion(EntityRendererProvider.Context ctx) {
        // Slime minions choose their assets through model() and draw at the default scale.
        return new GeoEntityRenderer<>(ctx, new NamedModel<SlimeMinionEntity>(SlimeMinionEntity::model));
    }

    /** Slime bullet: cutout rendering without back-face culling. */
    public static GeoEntityRenderer<SlimeBulletEntity> bullet(EntityRendererProvider.Context ctx) {
        return new GeoEntityRenderer<>(ctx, new NamedModel<SlimeBulletEntity>(e -> "slime_bullet") {
            @Override
            public RenderType getRenderType(SlimeBulletEntity animatable, ResourceLocation texture) {
                // This replaces NamedModel's translucent default.
                return RenderType.entityCutoutNoCull(texture);
            }
        });
    }

    /** Habitat: model/texture/animation vary per the entity's design. */
    public static GeoEntityRenderer<HabitatEntity> habitat(EntityRendererProvider.Context ctx) {
        // The habitat does not use NamedModel, because its folders differ and its base name comes
        // from design().model(), which is read again on every lookup.
        GeoModel<HabitatEntity> model = new GeoModel<>() {
            @Override
            public ResourceLocation getModelResource(HabitatEntity e) {
                return rl("geo/entity/habitat/" + e.design().model() + ".geo.json");
            }

            @Override
            public ResourceLocation getTextureResource(HabitatEntity e) {
                return rl("textures/entity/habitat/" + e.design().model() + ".png");
            }

            @Override
            public ResourceLocation getAnimationResource(HabitatEntity e) {
                return rl("animations/entity/habitat/" + e.design().model() + ".animation.json");
            }

            @Override
            public RenderType getRenderType(HabitatEntity e, ResourceLocation texture) {
                return RenderType.entityTranslucent(texture);
            }
        };
        return new GeoEntityRenderer<HabitatEntity>(ctx, model) {
            @Override
            protected void applyRotations(HabitatEntity e, PoseStack pose, float age, float yaw, float partialTick, float nativeScale) {
                // Same yaw-only rotation as the pillar, with no interpolation.
                pose.mulPose(Axis.YP.rotationDegrees(180.0F - e.getYRot()));
            }
        };
    }

    public static GeoEntityRenderer<CubossVfxEntity> vfx(EntityRendererProvider.Context ctx) {
        return new GeoEntityRenderer<CubossVfxEntity>(ctx, new NamedModel<CubossVfxEntity>(CubossVfxEntity::model)) {
            @Override
            public void render(CubossVfxEntity e, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
                // The push and pop pair keeps this scale from leaking into whatever is drawn after
                // this entity.
                pose.pushPose();
                // The scale is read every frame, so a changing value animates size; 2 doubles the
                // model and 0 collapses it to a point.
                float s = e.scale();
                pose.scale(s, s, s);
                super.render(e, yaw, partialTick, pose, buffers, light);
                pose.popPose();
            }

            @Override
            protected void applyRotations(CubossVfxEntity e, PoseStack pose, float age, float yaw, float partialTick, float nativeScale) {
                // Same yaw-only rotation as the pillar, applied inside the scaled pose.
                pose.mulPose(Axis.YP.rotationDegrees(180.0F - e.getYRot()));
            }
        };
    }
}
