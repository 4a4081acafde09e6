/*
 * A generic GeckoLib renderer shared by sea creatures, so one class serves many models and skins.
 * On every call it builds the geo, texture and animation paths from the entity's model() and
 * texture() names. Constructor flags set the shadow size, a translucent render type and an
 * optional auto-glow layer, and kraken entities get an extra flip rotation after the normal body
 * rotations.
 */
package com.dornetor.mod.client.entity;

import com.dornetor.mod.entity.KrakenEntity;
import com.dornetor.mod.entity.SeaSkin;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * Creatures marines : le renderer deduit geo/texture/animation du nom du
 * modele et de la texture declares par l'entite via {@link SeaSkin}.
 */
public class SeaRenderer<T extends LivingEntity & GeoAnimatable & SeaSkin> extends GeoEntityRenderer<T> {

    /**
     * When true, every draw uses entityTranslucent with the current texture in place of the
     * parent's render type.
     */
    private final boolean translucent;

    private static ResourceLocation rl(String p) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod", p);
    }

    public SeaRenderer(EntityRendererProvider.Context ctx, float shadow, boolean translucent) {
        // Shorthand that builds the renderer without a glow layer.
        this(ctx, shadow, translucent, false);
    }

    public SeaRenderer(EntityRendererProvider.Context ctx, float shadow,
                       boolean translucent, boolean glow) {
        super(ctx, new GeoModel<T>() {
            @Override
            public ResourceLocation getModelResource(T e) {
                // Model "m" with texture "t" gives geo/entity/m.geo.json, textures/entity/m/t.png
                // and animations/entity/m.animation.json.
                return rl("geo/entity/" + e.model() + ".geo.json");
            }
            @Override
            public ResourceLocation getTextureResource(T e) {
                // Textures are grouped in one folder per model, so all skins of a model share a
                // directory.
                return rl("textures/entity/" + e.model() + "/" + e.texture() + ".png");
            }
            @Override
            public ResourceLocation getAnimationResource(T e) {
                return rl("animations/entity/" + e.model() + ".animation.json");
            }
        });
        this.shadowRadius = shadow;
        this.translucent = translucent;
        // The glow layer is added only when requested and then draws over the base pass on every
        // frame.
        if (glow) {
            // Seconde passe lumineuse via la couche de glow automatique de GeckoLib.
            addRenderLayer(new AutoGlowingGeoLayer<>(this));
        }
    }

    @Override
    protected void applyRotations(T e, PoseStack pose, float age, float yaw, float partialTick, float nativeScale) {
        super.applyRotations(e, pose, age, yaw, partialTick, nativeScale);
        if (e instanceof KrakenEntity k) {
            // flip(partialTick) scales a turn about X: 0.5 turns 90°, and 1 turns the body upside
            // down at 180°. At 0.001 or below no rotation is applied.
            float f = k.flip(partialTick);
            if (f > 0.001f) pose.mulPose(Axis.XP.rotationDegrees(180f * f));
        }
    }

    @Override
    public RenderType getRenderType(T e, ResourceLocation tex, MultiBufferSource buffers, float partialTick) {
        // The translucent flag overrides whatever render type the parent would choose.
        if (translucent) return RenderType.entityTranslucent(tex);
        return super.getRenderType(e, tex, buffers, partialTick);
    }
}
