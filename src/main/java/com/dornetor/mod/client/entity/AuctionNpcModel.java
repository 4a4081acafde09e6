/*
 * Tells GeckoLib which geometry, texture and animation files to draw for an AuctionNpcEntity, all
 * in the foxdeathmod namespace. Each getter ignores the entity passed in and returns one fixed
 * path, so every instance shares the cat_merchant assets and animation set.
 */
package com.dornetor.mod.client.entity;

import com.dornetor.mod.entity.AuctionNpcEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class AuctionNpcModel extends GeoModel<AuctionNpcEntity> {
    @Override public ResourceLocation getModelResource(AuctionNpcEntity e) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod", "geo/mobs/cat_merchant.geo.json");
    }
    @Override public ResourceLocation getTextureResource(AuctionNpcEntity e) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/entity/mobs/cat_merchant.png");
    }
    @Override public ResourceLocation getAnimationResource(AuctionNpcEntity e) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod", "animations/mobs/cat_merchant.animation.json");
    }
}
