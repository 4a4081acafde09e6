/*
 * Gives GeckoLib fixed geometry, texture and animation paths for DeerEntity in the foxdeathmod
 * namespace. The entity argument is never read, so all deer share one model, one skin and one
 * animation file.
 */
package com.dornetor.mod.client.entity;

import com.dornetor.mod.entity.DeerEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class DeerModel extends GeoModel<DeerEntity> {
    @Override public ResourceLocation getModelResource(DeerEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod", "geo/entity/deer.geo.json");
    }
    @Override public ResourceLocation getTextureResource(DeerEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/entity/deer.png");
    }
    @Override public ResourceLocation getAnimationResource(DeerEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod", "animations/entity/deer.animation.json");
    }
}
