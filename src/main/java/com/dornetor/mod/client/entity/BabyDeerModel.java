/*
 * Supplies GeckoLib with the geometry, texture and animation locations for BabyDeerEntity under
 * the foxdeathmod namespace. None of the getters reads the entity, so every baby deer draws the
 * same babydeer assets; changing a file name means changing the matching literal here.
 */
package com.dornetor.mod.client.entity;

import com.dornetor.mod.entity.BabyDeerEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class BabyDeerModel extends GeoModel<BabyDeerEntity> {
    @Override public ResourceLocation getModelResource(BabyDeerEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod", "geo/entity/babydeer.geo.json");
    }
    @Override public ResourceLocation getTextureResource(BabyDeerEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/entity/babydeer.png");
    }
    @Override public ResourceLocation getAnimationResource(BabyDeerEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod", "animations/entity/babydeer.animation.json");
    }
}
