/*
 * Resolves the log node's geometry from its variant's model name plus stage and its texture from
 * the model name alone, with one animation file shared by all.
 */
package com.dornetor.mod.client.entity;

import com.dornetor.mod.entity.LogNodeEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/** GeckoLib model for the tree-cutting node — selects the geometry by variant + stage. */
public class LogNodeModel extends GeoModel<LogNodeEntity> {

    @Override
    public ResourceLocation getModelResource(LogNodeEntity ent) {
        // A variant whose model is m at stage 3 reads geo/entity/m_stage_3.geo.json, so each
        // variant needs a file for every stage it can reach.
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod",
                "geo/entity/" + ent.getVariant().model + "_stage_" + ent.getStage() + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(LogNodeEntity ent) {
        // The stage is ignored here, so every stage of a variant shares textures/entity/m.png.
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod",
                "textures/entity/" + ent.getVariant().model + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(LogNodeEntity ent) {
        // Every variant plays the oak_log animation file on its own geometry.
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod", "animations/entity/oak_log.animation.json");
    }
}
