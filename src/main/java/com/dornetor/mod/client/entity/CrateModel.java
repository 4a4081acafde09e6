/*
 * Chooses GeckoLib assets for a CrateEntity from its tier, so crates of different tiers draw
 * different geometry, textures and animations. All three getters route through one helper that
 * differs only in folder and file extension, which keeps the three files of a tier named alike.
 */
package com.dornetor.mod.client.entity;

import com.dornetor.mod.entity.CrateEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class CrateModel extends GeoModel<CrateEntity> {

    /**
     * Builds foxdeathmod:<folder>/entity/crate_<tier><ext>; if tier() returns 2, the geometry call
     * gives geo/entity/crate_2.geo.json, so each tier needs all three files present.
     */
    private static ResourceLocation at(String folder, String ext, CrateEntity crate) {
        return ResourceLocation.fromNamespaceAndPath(
                "foxdeathmod",
                folder + "/entity/crate_" + crate.tier() + ext
        );
    }

    @Override
    public ResourceLocation getModelResource(CrateEntity crate)     { return at("geo",     ".geo.json",        crate); }

    @Override
    public ResourceLocation getTextureResource(CrateEntity crate)   { return at("textures",".png",            crate); }

    @Override
    public ResourceLocation getAnimationResource(CrateEntity crate) { return at("animations",".animation.json",crate); }
}
