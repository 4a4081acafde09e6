/*
 * Builds the GeckoLib renderers for the fauna mobs. Every renderer here zeroes the death tilt, and
 * most resize the "head" bone for babies in preRender before handing on to GeckoLib. Wild is built
 * from a WildKind and takes its resources, scale and shadow from that kind, adding the shared glow
 * layer only when the kind's glow texture is found. The other renderers reuse the bear, grey wolf,
 * hare or boar geometry and animations through an anonymous DefaultedEntityGeoModel that overrides
 * only the texture.
 */
package com.dornetor.mod.client.entity;

import com.dornetor.mod.entity.BearEntity;
import com.dornetor.mod.entity.BoarEntity;
import com.dornetor.mod.entity.GameAnimalEntity;
import com.dornetor.mod.entity.GreyWolfEntity;
import com.dornetor.mod.entity.HareEntity;
import com.dornetor.mod.entity.WildAnimalEntity;
import com.dornetor.mod.entity.WildKind;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * GeckoLib renderers for the wild fauna. {@link Wild} drives every animal described
 * by a {@link WildKind}, resolving its model, animation and texture from the kind id;
 * the other renderers reuse an existing model with a different texture.
 */
public final class FaunaRenderers {

    private FaunaRenderers() {}

    /**
     * Every resource here lives in the foxdeathmod namespace; rl("bear") gives foxdeathmod:bear,
     * which DefaultedEntityGeoModel expands into its geo, animation and texture paths.
     */
    private static ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod", path);
    }

    /** True when the glow texture is shipped, so a missing one cannot break loading. */
    private static boolean exists(ResourceLocation tex) {
        // The Optional is empty when no loaded pack supplies the path. This is called from a
        // constructor, so the answer is fixed for the life of that renderer.
        return Minecraft.getInstance().getResourceManager().getResource(tex).isPresent();
    }

    /**
     * Self-lit glow layer: re-draws the model with the mob's glow texture in
     * emissive eyes-render state so it shines in the dark, but not while the
     * predicate reports the entity as dead.
     */
    private static <T extends LivingEntity & GeoAnimatable> void glow(final GeoEntityRenderer<T> renderer,
            final ResourceLocation tex, final Predicate<T> dead) {
        // The anonymous layer captures tex and dead, so one helper serves every renderer type T.
        renderer.addRenderLayer(new GeoRenderLayer<T>(renderer) {
            @Override
            public void render(PoseStack pose, T entity, BakedGeoModel model, RenderType renderType,
                               MultiBufferSource buffers, VertexConsumer buffer,
                               float partialTick, int light, int overlay) {
                // Only the glow pass is skipped; the base model still draws the corpse as usual.
                if (dead.test(entity)) return;
                // The eyes type draws the texture full-bright whatever the packed light is,
                // blended on top of the base pass.
                RenderType glowType = RenderType.eyes(tex);
                // Replays the same baked model and pose into the glow buffer; 0xFFFFFFFF is an
                // opaque white tint, so the glow texture's own colours pass through unchanged.
                getRenderer().reRender(model, pose, buffers, entity, glowType,
                        buffers.getBuffer(glowType), partialTick, light, overlay, 0xFFFFFFFF);
            }
        });
    }

    /** Every simple, model-driven fauna animal: one model/animation per kind, own texture. */
    public static class Wild extends GeoEntityRenderer<WildAnimalEntity> {

        private final WildKind kind;

        public Wild(EntityRendererProvider.Context ctx, WildKind kind) {
            // The kind id names all three resources: an id x needs geo/entity/x.geo.json,
            // animations/entity/x.animation.json and textures/entity/x.png in the foxdeathmod
            // namespace.
            super(ctx, new DefaultedEntityGeoModel<>(rl(kind.id)));
            this.kind = kind;

            // The shadow grows with hitbox width but never drops below 0.3: width 0.4 gives 0.22,
            // which is raised to 0.3, while width 2.0 gives 1.1.
            this.shadowRadius = Math.max(0.3f, kind.width * 0.55f);
            // Scales the drawn model only; the hitbox width used for the shadow is not affected.
            this.withScale(kind.scale);

            ResourceLocation glowTex = rl("textures/entity/" + kind.id + "_glow.png");
            // Kinds without the file get no extra pass at all; for kinds that have one, corpses
            // skip the glow.
            if (exists(glowTex)) glow(this, glowTex, GameAnimalEntity::isCorpse);
        }

        /**
         * Every kind uses this cutout type regardless of entity state or partialTick, so fully
         * transparent texels are discarded rather than blended.
         */
        @Override
        public RenderType getRenderType(WildAnimalEntity animatable, ResourceLocation texture,
                                        MultiBufferSource bufferSource, float partialTick) {
            // No-cull so single-plane faces show from any angle.
            return RenderType.entityCutoutNoCull(texture);
        }

        @Override
        public void preRender(PoseStack pose, WildAnimalEntity animatable, BakedGeoModel model,
                              MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                              float partialTick, int packedLight, int packedOverlay, int colour) {
            // Babies are drawn with a bigger head; a model without a "head" bone is left as is.
            final float head = animatable.isBaby() ? 1.30f : 1.0f;
            // The baked model is shared by every entity of the kind, so the scale is written each
            // frame, 1.0 for adults included, to undo a scale left by a baby drawn just before.
            model.getBone("head").ifPresent(bone -> {
                bone.setScaleX(head);
                bone.setScaleY(head);
                bone.setScaleZ(head);
            });
            // Bone edits come before handing on to GeckoLib so this frame's draw already uses
            // them.
            super.preRender(pose, animatable, model, bufferSource, buffer, isReRender,
                    partialTick, packedLight, packedOverlay, colour);
        }

        @Override
        protected float getDeathMaxRotation(WildAnimalEntity animatable) {
            // Zero keeps a dying animal in its normal orientation instead of the sideways death
            // tilt.
            return 0f;
        }
    }

    /** Ice bear: the bear model wearing the ice-bear texture. */
    public static class IceBear extends GeoEntityRenderer<BearEntity> {

        public IceBear(EntityRendererProvider.Context ctx) {
            // Only getTextureResource is replaced, so geometry and animation still come from the
            // "bear" id, and every ice bear, baby or adult, draws ice_bear.png.
            super(ctx, new DefaultedEntityGeoModel<BearEntity>(rl("bear")) {
                @Override
                public ResourceLocation getTextureResource(BearEntity animatable) {
                    return rl("textures/entity/ice_bear.png");
                }
            });
            this.shadowRadius = 1.2f;
            this.withScale(1.6f);
        }

        @Override
        public void preRender(PoseStack pose, BearEntity animatable, BakedGeoModel model,
                              MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                              float partialTick, int packedLight, int packedOverlay, int colour) {
            // Babies get a milder 1.15 head than Wild's 1.30; adults are reset to 1.0 for the same
            // shared-model reason.
            final float head = animatable.isBaby() ? 1.15f : 1.0f;
            model.getBone("head").ifPresent(bone -> {
                bone.setScaleX(head);
                bone.setScaleY(head);
                bone.setScaleZ(head);
            });
            super.preRender(pose, animatable, model, bufferSource, buffer, isReRender,
                    partialTick, packedLight, packedOverlay, colour);
        }

        @Override
        protected float getDeathMaxRotation(BearEntity animatable) {
            return 0f;
        }
    }

    /** White wolf: the grey wolf model wearing the white texture. */
    public static class WhiteWolf extends GeoEntityRenderer<GreyWolfEntity> {

        public WhiteWolf(EntityRendererProvider.Context ctx) {
            // Grey wolf geometry and animations are kept; only the texture path is swapped.
            super(ctx, new DefaultedEntityGeoModel<GreyWolfEntity>(rl("grey_wolf")) {
                @Override
                public ResourceLocation getTextureResource(GreyWolfEntity animatable) {
                    return rl("textures/entity/white_wolf.png");
                }
            });
            this.shadowRadius = 0.6f;
            this.withScale(1.08f);
            // The glow layer is added unconditionally here, with no exists() check, and like Wild
            // it is skipped for corpses.
            glow(this, rl("textures/entity/white_wolf_glow.png"), GameAnimalEntity::isCorpse);
        }

        @Override
        protected float getDeathMaxRotation(GreyWolfEntity animatable) {
            return 0f;
        }
    }

    /** Snow hare: the hare model wearing the snow-hare texture. */
    public static class SnowHare extends GeoEntityRenderer<HareEntity> {

        public SnowHare(EntityRendererProvider.Context ctx) {
            super(ctx, new DefaultedEntityGeoModel<HareEntity>(rl("hare")) {
                @Override
                public ResourceLocation getTextureResource(HareEntity animatable) {
                    return rl("textures/entity/snow_hare.png");
                }
            });
            // No withScale call and no preRender override, so the snow hare draws at GeckoLib's
            // default scale with no baby head change.
            this.shadowRadius = 0.3f;
        }

        @Override
        protected float getDeathMaxRotation(HareEntity animatable) {
            return 0f;
        }
    }

    /** Warthog: the boar model with warthog textures, male-only tusks and a separate baby texture. */
    public static class Warthog extends GeoEntityRenderer<BoarEntity> {

        public Warthog(EntityRendererProvider.Context ctx) {
            super(ctx, new DefaultedEntityGeoModel<BoarEntity>(rl("boar")) {
                @Override
                public ResourceLocation getTextureResource(BoarEntity animatable) {
                    // Picked per entity on every lookup: a baby draws warthog_baby.png, an adult
                    // warthog.png.
                    return animatable.isBaby()
                            ? rl("textures/entity/warthog_baby.png")
                            : rl("textures/entity/warthog.png");
                }
            });
            this.shadowRadius = 0.6f;
            this.withScale(0.85f);
        }

        @Override
        public void preRender(PoseStack pose, BoarEntity animatable, BakedGeoModel model,
                              MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                              float partialTick, int packedLight, int packedOverlay, int colour) {
            // Tusks only on males. Babies are drawn with a big head and no mane.
            model.getBone("tusks").ifPresent(bone -> bone.setHidden(!animatable.isMale()));
            // The largest baby head here, 1.40, reset to 1.0 for adults.
            final float head = animatable.isBaby() ? 1.40f : 1.0f;
            model.getBone("head").ifPresent(bone -> {
                bone.setScaleX(head);
                bone.setScaleY(head);
                bone.setScaleZ(head);
            });
            // Like the tusks, the mane is set both ways every frame, so a mane hidden for a baby
            // reappears for the next adult drawn with the shared model.
            model.getBone("mane").ifPresent(bone -> bone.setHidden(animatable.isBaby()));
            super.preRender(pose, animatable, model, bufferSource, buffer, isReRender,
                    partialTick, packedLight, packedOverlay, colour);
        }

        @Override
        protected float getDeathMaxRotation(BoarEntity animatable) {
            return 0f;
        }
    }
}
