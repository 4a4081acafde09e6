/*
 * Builds the GeckoLib renderers for the adult, baby, spell and egg entities. Each one pairs an
 * anonymous GeoModel with an anonymous GeoEntityRenderer subclass. The GeoModel turns the entity's
 * type id or spell kind into model, texture and animation paths under the foxdeathmod namespace.
 * The subclass overrides drawing details such as death rotation, render type, light level or
 * visibility. The factories take the EntityRendererProvider.Context supplied at renderer
 * registration and keep no state of their own. Paths are rebuilt from the entity on every lookup,
 * so one renderer serves every type.
 */
package com.dornetor.mod.client.drakonin;

import com.dornetor.mod.client.mount.RiderBob;
import com.dornetor.mod.drakonin.DrakoninBabyEntity;
import com.dornetor.mod.drakonin.DrakoninEggEntity;
import com.dornetor.mod.drakonin.DrakoninEntity;
import com.dornetor.mod.drakonin.DrakoninSpellEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public final class DrakoninRenderers {
    private DrakoninRenderers() {}

    /**
     * Every asset path in this class goes through here, so all of them resolve in the foxdeathmod
     * namespace.
     */
    private static ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod", path);
    }

    /**
     * Adult paths put getDrakoninType().id after adult_, so each type needs its own geo, png and
     * animation file named with that id.
     */
    public static GeoEntityRenderer<DrakoninEntity> adult(EntityRendererProvider.Context ctx) {
        return new GeoEntityRenderer<>(ctx, new GeoModel<DrakoninEntity>() {
            @Override public ResourceLocation getModelResource(DrakoninEntity e) {
                return rl("geo/entity/drakonin/adult_" + e.getDrakoninType().id + ".geo.json");
            }
            @Override public ResourceLocation getTextureResource(DrakoninEntity e) {
                return rl("textures/entity/drakonin/adult_" + e.getDrakoninType().id + ".png");
            }
            @Override public ResourceLocation getAnimationResource(DrakoninEntity e) {
                return rl("animations/entity/drakonin/adult_" + e.getDrakoninType().id + ".animation.json");
            }
        }) {
            /** No death tip-over: the body stays where it fell. */
            @Override protected float getDeathMaxRotation(DrakoninEntity entity) { return 0.0F; }

            /** Cutout: no alpha blending. */
            @Override
            public RenderType getRenderType(DrakoninEntity animatable, ResourceLocation texture,
                    MultiBufferSource bufferSource, float partialTick) {
                return RenderType.entityCutout(texture);
            }

            /** Hands each bone to RiderBob after it is drawn, skipping re-renders. */
            @Override
            public void renderRecursively(PoseStack pose, DrakoninEntity e, GeoBone bone, RenderType type,
                    MultiBufferSource buffer, VertexConsumer buffer2, boolean isReRender, float partialTick,
                    int packedLight, int packedOverlay, int colour) {
                // Because super recurses into child bones before it returns, children reach
                // RiderBob before their parent, in post-order over the bone tree.
                super.renderRecursively(pose, e, bone, type, buffer, buffer2, isReRender, partialTick,
                        packedLight, packedOverlay, colour);
                // isReRender marks GeckoLib's extra passes over the same bones, such as render
                // layers; ignoring them means each bone reaches RiderBob only from the main pass.
                if (!isReRender) RiderBob.bone(e, bone);
            }
        };
    }

    /**
     * Baby paths follow the adult scheme with a baby_ prefix; unlike the adult renderer, this one
     * never passes bones to RiderBob.
     */
    public static GeoEntityRenderer<DrakoninBabyEntity> baby(EntityRendererProvider.Context ctx) {
        return new GeoEntityRenderer<>(ctx, new GeoModel<DrakoninBabyEntity>() {
            @Override public ResourceLocation getModelResource(DrakoninBabyEntity e) {
                return rl("geo/entity/drakonin/baby_" + e.getDrakoninType().id + ".geo.json");
            }
            @Override public ResourceLocation getTextureResource(DrakoninBabyEntity e) {
                return rl("textures/entity/drakonin/baby_" + e.getDrakoninType().id + ".png");
            }
            @Override public ResourceLocation getAnimationResource(DrakoninBabyEntity e) {
                return rl("animations/entity/drakonin/baby_" + e.getDrakoninType().id + ".animation.json");
            }
        }) {
            // Zero maximum rotation, as for the adult, so a dying baby does not tip onto its side.
            @Override protected float getDeathMaxRotation(DrakoninBabyEntity entity) { return 0.0F; }

            // Cutout rendering: each texture pixel is either drawn fully or discarded, with no
            // partial transparency.
            @Override
            public RenderType getRenderType(DrakoninBabyEntity animatable, ResourceLocation texture,
                    MultiBufferSource bufferSource, float partialTick) {
                return RenderType.entityCutout(texture);
            }
        };
    }

    /**
     * Spell assets are chosen by kind().model rather than a type id, so kinds returning the same
     * model string load the same files.
     */
    public static GeoEntityRenderer<DrakoninSpellEntity> spell(EntityRendererProvider.Context ctx) {
        return new GeoEntityRenderer<>(ctx, new GeoModel<DrakoninSpellEntity>() {
            @Override public ResourceLocation getModelResource(DrakoninSpellEntity e) {
                return rl("geo/entity/drakonin/spell_" + e.kind().model + ".geo.json");
            }
            @Override public ResourceLocation getTextureResource(DrakoninSpellEntity e) {
                return rl("textures/entity/drakonin/spell_" + e.kind().model + ".png");
            }
            @Override public ResourceLocation getAnimationResource(DrakoninSpellEntity e) {
                return rl("animations/entity/drakonin/spell_" + e.kind().model + ".animation.json");
            }
        }) {
            /** Hidden spells draw nothing. */
            @Override
            public void render(DrakoninSpellEntity entity, float entityYaw, float partialTick,
                    PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
                // When isShown is false, super.render is skipped entirely and nothing of the
                // entity is drawn that frame; it is drawn again as soon as isShown is true.
                if (entity.isShown()) super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
            }

            /** Fire, rock and meteor spells glow at full light. */
            @Override
            protected int getBlockLightLevel(DrakoninSpellEntity entity, BlockPos pos) {
                // 15 is the highest block light value, so these kinds stay fully lit in darkness;
                // every other kind uses the light the base renderer samples at its position.
                return switch (entity.kind()) {
                    case FIRE, ROCK, METEOR -> 15;
                    default -> super.getBlockLightLevel(entity, pos);
                };
            }
        };
    }

    /**
     * Eggs use one fixed set of assets whatever the entity's state, and keep GeckoLib's default
     * death rotation, since getDeathMaxRotation is not overridden here.
     */
    public static GeoEntityRenderer<DrakoninEggEntity> egg(EntityRendererProvider.Context ctx) {
        return new GeoEntityRenderer<>(ctx, new GeoModel<DrakoninEggEntity>() {
            @Override public ResourceLocation getModelResource(DrakoninEggEntity e) {
                return rl("geo/entity/drakonin/egg.geo.json");
            }
            @Override public ResourceLocation getTextureResource(DrakoninEggEntity e) {
                return rl("textures/entity/drakonin/egg.png");
            }
            @Override public ResourceLocation getAnimationResource(DrakoninEggEntity e) {
                return rl("animations/entity/drakonin/egg.animation.json");
            }
        }) {
            // Same cutout render type as the adult and baby.
            @Override
            public RenderType getRenderType(DrakoninEggEntity animatable, ResourceLocation texture,
                    MultiBufferSource bufferSource, float partialTick) {
                return RenderType.entityCutout(texture);
            }
        };
    }

}
