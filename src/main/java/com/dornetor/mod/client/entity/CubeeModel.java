/*
 * Picks each cubee's geometry, animation and texture from its model id and draws it translucent.
 * For ids in ANIMATED_TEXTURES the frame sheet is updated on every texture lookup. After the base
 * animation step, effect bones are shown or hidden on every frame according to the attack flag.
 */
package com.dornetor.mod.client.entity;

import com.dornetor.mod.entity.CubeeEntity;

import java.util.Set;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.texture.AnimatableTexture;
import software.bernie.geckolib.model.GeoModel;

/**
 * GeckoLib model for the cubees.
 * <ul>
 *   <li>Geometry, texture and animations are chosen by the cubee's model id.</li>
 *   <li>Bones starting with <em>allef/ef</em> are hidden EXCEPT during attack.</li>
 * </ul>
 * Animated textures are declared in {@link #ANIMATED_TEXTURES} and use the
 * <em>_frames.png</em> sheet.
 */
public class CubeeModel extends GeoModel<CubeeEntity> {

    /** Cubee model ids whose texture is a frame sheet. */
    private static final Set<String> ANIMATED_TEXTURES = Set.of("cubee_fire", "cubee_tnt", "cubee_water");

    @Override
    public ResourceLocation getModelResource(CubeeEntity animatable) {
        // E.g. model id cubee_fire resolves geo/spells/cubee_fire.geo.json.
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod",
                "geo/spells/" + animatable.getModelId() + ".geo.json");
    }

    /** Translucent rendering for the cubee. */
    @Override
    public RenderType getRenderType(CubeeEntity animatable, ResourceLocation texture) {
        return RenderType.entityTranslucent(texture);
    }

    @Override
    public ResourceLocation getTextureResource(CubeeEntity animatable) {
        // Membership is an exact string match, so any other id takes the static .png path.
        if (ANIMATED_TEXTURES.contains(animatable.getModelId())) {
            ResourceLocation frames = ResourceLocation.fromNamespaceAndPath("foxdeathmod",
                    "textures/entity/cleric/" + animatable.getModelId() + "_frames.png");
            // Advance the animated frame sheet
            AnimatableTexture.setAndUpdate(frames);
            return frames;
        }
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod",
                "textures/entity/cleric/" + animatable.getModelId() + ".png");
    }

    /** Special effect shown during attack */
    @Override
    public void setCustomAnimations(CubeeEntity animatable, long instanceId,
                                    AnimationState<CubeeEntity> animationState) {
        super.setCustomAnimations(animatable, instanceId, animationState);
        boolean attacking = animatable.isAttacking();
        for (GeoBone bone : this.getAnimationProcessor().getRegisteredBones()) {
            // Lowercasing makes the prefix test case-insensitive, so names like EF_Spark or
            // AllEffect both match.
            String name = bone.getName().toLowerCase();
            if (name.startsWith("allef") || name.startsWith("ef")) {
                // Set both ways each frame, so effect bones appear during an attack and hide again
                // as soon as it ends.
                bone.setHidden(!attacking);
            }
        }
    }

    @Override
    public ResourceLocation getAnimationResource(CubeeEntity animatable) {
        // The animation file follows the same id, e.g. cubee_water gives
        // animations/spells/cubee_water.animation.json.
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod",
                "animations/spells/" + animatable.getModelId() + ".animation.json");
    }
}
