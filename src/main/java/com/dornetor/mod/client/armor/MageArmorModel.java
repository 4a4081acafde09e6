/*
 * Tells GeckoLib where to find the geometry, animation and texture it needs for mage armor items.
 */
package com.dornetor.mod.client.armor;

import com.dornetor.mod.item.armor.MageArmorItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class MageArmorModel extends GeoModel<MageArmorItem> {
    /**
     * Fixed paths under the foxdeathmod namespace are built once and returned for every item.
     */
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "geo/armor/mage.geo.json");
    private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "animations/armor/mage.animation.json");

    @Override
    public ResourceLocation getModelResource(MageArmorItem animatable) { return MODEL; }
    /**
     * The texture is taken from the passed item each time this is called.
     */
    @Override
    public ResourceLocation getTextureResource(MageArmorItem animatable) { return animatable.getArmorTexture(); }
    @Override
    public ResourceLocation getAnimationResource(MageArmorItem animatable) { return ANIMATION; }
}
