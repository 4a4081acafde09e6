/*
 * Resolves the cubik's geometry, texture and animation from its style's model name and draws it
 * translucent. On each frame, after the base animation step, the opening flag toggles two bone
 * groups in opposite directions: effect bones appear and the chance_gui booklet hides.
 * CubikRenderer's board layer relies on this, because it draws the chance grid only on a visible
 * chance_gui bone.
 */
package com.dornetor.mod.client.entity;

import com.dornetor.mod.entity.CubikEntity;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

/**
 * GeckoLib model for the cubik (model/texture/animation chosen by the
 * {@link CubikEntity.Style}).
 * <p>
 * Bones starting with <em>allef</em>/<em>ef</em> are hidden until the
 * cubik opens.
 */
public class CubikModel extends GeoModel<CubikEntity> {

    private static ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod", path);
    }

    @Override
    public ResourceLocation getModelResource(CubikEntity animatable) {
        // All three paths share style().model(), so a style's geometry, texture and animation
        // files must use the same base name.
        return rl("geo/entity/" + animatable.getStyle().model() + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(CubikEntity animatable) {
        return rl("textures/entity/" + animatable.getStyle().model() + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(CubikEntity animatable) {
        return rl("animations/entity/" + animatable.getStyle().model() + ".animation.json");
    }

    @Override
    public RenderType getRenderType(CubikEntity animatable, ResourceLocation texture) {
        return RenderType.entityTranslucent(texture);
    }

    @Override
    public void setCustomAnimations(CubikEntity animatable, long instanceId,
                                    AnimationState<CubikEntity> animationState)
    {
        super.setCustomAnimations(animatable, instanceId, animationState);

        boolean opening = animatable.isOpening();
        for (GeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
            // Lowercasing makes both checks case-insensitive; bones that match neither are left
            // untouched.
            String name = bone.getName().toLowerCase();
            if (name.startsWith("allef") || name.startsWith("ef")) {
                bone.setHidden(!opening); // effect bones
            } else if (name.equals("chance_gui")) {
                bone.setHidden(opening); // GUI booklet: disappears while opening
            }
        }
    }
}
