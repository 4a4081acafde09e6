/*
 * Points GeckoLib at the smoke geometry, texture and animation for SmokeCloudEntity and draws it
 * translucently. Every path is fixed, so all smoke clouds look alike; the model and animation sit
 * in the spells folders while the texture sits under textures/entity/cleric.
 */
package com.dornetor.mod.client.entity;

import com.dornetor.mod.entity.SmokeCloudEntity;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class SmokeCloudModel extends GeoModel<SmokeCloudEntity> {
    @Override public ResourceLocation getModelResource(SmokeCloudEntity e) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod", "geo/spells/smoke.geo.json");
    }

    @Override public ResourceLocation getTextureResource(SmokeCloudEntity e) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/entity/cleric/smoke.png");
    }

    @Override public ResourceLocation getAnimationResource(SmokeCloudEntity e) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod", "animations/spells/smoke.animation.json");
    }

    /**
     * The translucent type blends the texture's alpha with what lies behind it, in place of
     * GeckoLib's default render type.
     */
    @Override public RenderType getRenderType(SmokeCloudEntity e, ResourceLocation texture) {
        return RenderType.entityTranslucent(texture);
    }
}
