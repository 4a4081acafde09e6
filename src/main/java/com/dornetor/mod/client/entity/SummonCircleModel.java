/*
 * Gives GeckoLib the fixed necromancer_summon geometry, texture and animation for
 * SummonCircleEntity and renders it translucently. The entity is not read by any getter, so every
 * summon circle shares one set of assets from the spells and cleric folders.
 */
package com.dornetor.mod.client.entity;

import com.dornetor.mod.entity.SummonCircleEntity;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class SummonCircleModel extends GeoModel<SummonCircleEntity> {
    @Override public ResourceLocation getModelResource(SummonCircleEntity e) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod", "geo/spells/necromancer_summon.geo.json");
    }

    @Override public ResourceLocation getTextureResource(SummonCircleEntity e) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/entity/cleric/necromancer_summon.png");
    }

    @Override public ResourceLocation getAnimationResource(SummonCircleEntity e) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod", "animations/spells/necromancer_summon.animation.json");
    }

    /**
     * Translucent rendering lets partly transparent pixels of the circle texture blend with the
     * ground and scene behind it.
     */
    @Override public RenderType getRenderType(SummonCircleEntity e, ResourceLocation texture) {
        return RenderType.entityTranslucent(texture);
    }
}
