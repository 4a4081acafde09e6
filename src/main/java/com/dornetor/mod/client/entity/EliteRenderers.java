/*
 * Builds GeckoLib renderers for two elite entity types. Projectiles pick their assets by a vfx id
 * and are turned to face their flight direction; flyers pick their assets by kind and never show a
 * name tag. Both use anonymous models in the foxdeathmod namespace with cutout, no-cull rendering,
 * and each factory needs only the renderer context.
 */
package com.dornetor.mod.client.entity;

import com.dornetor.mod.entity.elite.EliteFlyerEntity;
import com.dornetor.mod.entity.elite.EliteProjectileEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Client renderers for the Elite Mobs feature: spell projectiles and small flyers.
 */
public final class EliteRenderers {

    /**
     * Static factories only, so this class is never instantiated.
     */
    private EliteRenderers() {}

    private static ResourceLocation rl(String p) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod", p);
    }

    /** Projectile renderer drawing the per-vfxId geo model (spell path). */
    public static GeoEntityRenderer<EliteProjectileEntity> projectile(EntityRendererProvider.Context ctx) {
        return new GeoEntityRenderer<EliteProjectileEntity>(ctx, new GeoModel<EliteProjectileEntity>() {
            @Override
            public ResourceLocation getModelResource(EliteProjectileEntity e) {
                // The id is prefixed with "elite_", so a vfxId of "x" loads
                // geo/spells/elite_x.geo.json. The texture for the same id is looked up under
                // textures/entity/cleric, not under a spells folder.
                return rl("geo/spells/elite_" + e.vfxId() + ".geo.json");
            }

            @Override
            public ResourceLocation getTextureResource(EliteProjectileEntity e) {
                return rl("textures/entity/cleric/elite_" + e.vfxId() + ".png");
            }

            @Override
            public ResourceLocation getAnimationResource(EliteProjectileEntity e) {
                return rl("animations/spells/elite_" + e.vfxId() + ".animation.json");
            }

            @Override
            public RenderType getRenderType(EliteProjectileEntity e, ResourceLocation texture) {
                // Cutout without culling draws faces from both sides, so flat projectile quads
                // stay visible from behind.
                return RenderType.entityCutoutNoCull(texture);
            }
        }) {
            /** Orient the model along the entity's interpolated yaw and pitch. */
            @Override
            protected void applyRotations(EliteProjectileEntity e, PoseStack pose, float ageInTicks,
                                          float rotationYaw, float partialTick, float nativeScale) {
                // rotLerp wraps the difference into plus or minus 180 degrees, so a turn from 170
                // to -170 passes through 180 rather than sweeping back through 0.
                float yaw = Mth.rotLerp(partialTick, e.yRotO, e.getYRot());
                float pitch = Mth.lerp(partialTick, e.xRotO, e.getXRot());
                // The base rotations are replaced entirely, with no super call, so no body yaw or
                // death tilt is applied.
                pose.mulPose(Axis.YP.rotationDegrees(yaw));
                // Because yaw is applied first, the pitch turns the model about its own sideways
                // axis.
                pose.mulPose(Axis.XP.rotationDegrees(-pitch));
            }
        };
    }

    /** Small flyer (elite husk fly / vex): geo model chosen by kind, no name tag. */
    public static GeoEntityRenderer<EliteFlyerEntity> flyer(EntityRendererProvider.Context ctx) {
        return new GeoEntityRenderer<EliteFlyerEntity>(ctx, new GeoModel<EliteFlyerEntity>() {
            private String id(EliteFlyerEntity e) {
                // Only the VEX kind maps to the vex assets. Every other kind, including null,
                // falls back to the husk flies assets.
                return e.kind() == EliteFlyerEntity.Kind.VEX ? "elite_evoker_vex" : "elite_husk_flies";
            }

            @Override
            public ResourceLocation getModelResource(EliteFlyerEntity e) {
                // Flyer assets use the same mobs folder layout as the custom mob model.
                return rl("geo/mobs/" + id(e) + ".geo.json");
            }

            @Override
            public ResourceLocation getTextureResource(EliteFlyerEntity e) {
                return rl("textures/entity/mobs/" + id(e) + ".png");
            }

            @Override
            public ResourceLocation getAnimationResource(EliteFlyerEntity e) {
                return rl("animations/mobs/" + id(e) + ".animation.json");
            }

            @Override
            public RenderType getRenderType(EliteFlyerEntity e, ResourceLocation texture) {
                return RenderType.entityCutoutNoCull(texture);
            }
        }) {
            @Override
            public boolean shouldShowName(EliteFlyerEntity e) {
                // The name tag is suppressed even when the flyer carries a custom name.
                return false;
            }
        };
    }
}
