/*
 * Gives GeckoLib the geometry, animation and texture locations it uses to draw cleric armor items.
 */
package com.dornetor.mod.client.armor;

import com.dornetor.mod.item.armor.ClericArmorItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class ClericArmorModel extends GeoModel<ClericArmorItem> {
    /**
     * Geometry and animation paths are built once under the foxdeathmod namespace, whatever item
     * is passed.
     */
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "geo/armor/cleric.geo.json");
    private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "animations/armor/cleric.animation.json");

    @Override
    public ResourceLocation getModelResource(ClericArmorItem animatable) { return MODEL; }
    /**
     * Only the texture depends on the passed item, which is asked for it on each call.
     */
    @Override
    public ResourceLocation getTextureResource(ClericArmorItem animatable) { return animatable.getArmorTexture(); }
    @Override
    public ResourceLocation getAnimationResource(ClericArmorItem animatable) { return ANIMATION; }
}
