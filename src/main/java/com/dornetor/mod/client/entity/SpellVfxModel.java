/*
 * Resolves GeckoLib assets for SpellVfxEntity from the entity's vfx id, so one model class serves
 * every spell effect. An id of x maps to geo/spells/x.geo.json, textures/entity/cleric/x.png and
 * animations/spells/x.animation.json, so each id needs all three files.
 */
package com.dornetor.mod.client.entity;

import com.dornetor.mod.entity.SpellVfxEntity;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class SpellVfxModel extends GeoModel<SpellVfxEntity> {

    @Override
    public ResourceLocation getModelResource(SpellVfxEntity e) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod",
                "geo/spells/" + e.getVfxId() + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(SpellVfxEntity e) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod",
                "textures/entity/cleric/" + e.getVfxId() + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(SpellVfxEntity e) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod",
                "animations/spells/" + e.getVfxId() + ".animation.json");
    }

    /**
     * Every effect uses a translucent type, so texture alpha blends with the scene behind instead
     * of using GeckoLib's default render type.
     */
    @Override
    public RenderType getRenderType(SpellVfxEntity e, ResourceLocation texture) {
        return RenderType.entityTranslucent(texture);
    }
}
