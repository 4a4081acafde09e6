/*
 * Maps each ore node to its GeckoLib resources from the entity's model flag, growth stage and ore
 * type, with one animation file shared by every combination.
 */
package com.dornetor.mod.client.entity;

import com.dornetor.mod.entity.IronOreNodeEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class IronOreNodeModel extends GeoModel<IronOreNodeEntity> {
    @Override
    public ResourceLocation getModelResource(IronOreNodeEntity animatable) {
        // Model flag 1 picks the geode geometry, anything else the iron ore one; the stage is
        // appended as is, so model 0 at stage 2 reads geo/entity/iron_ore_stage_2.geo.json, and
        // each stage needs its own file.
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod", "geo/entity/" + (animatable.getModel() == 1 ? "ore_geode" : "iron_ore") + "_stage_" + animatable.getStage() + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(IronOreNodeEntity animatable) {
        // The texture depends on the ore type and model flag only, never on the stage.
        if (animatable.getModel() == 1) return animatable.getOreType().geodeTexture;
        return animatable.getOreType().texture;
    }

    @Override
    public ResourceLocation getAnimationResource(IronOreNodeEntity animatable) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod", "animations/entity/iron_ore.animation.json");
    }
}
