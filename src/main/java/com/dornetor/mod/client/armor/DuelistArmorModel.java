/*
 * Resolves the geometry, animation and texture files that GeckoLib uses when it draws duelist
 * armor items.
 */
package com.dornetor.mod.client.armor;

import com.dornetor.mod.item.armor.DuelistArmorItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class DuelistArmorModel extends GeoModel<DuelistArmorItem> {
    /**
     * These two constants are built once under the foxdeathmod namespace and are returned for any
     * item.
     */
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "geo/armor/duelist.geo.json");
    private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "animations/armor/duelist.animation.json");

    @Override
    public ResourceLocation getModelResource(DuelistArmorItem animatable) { return MODEL; }
    /**
     * The texture alone is fetched from the given item on each call instead of being fixed.
     */
    @Override
    public ResourceLocation getTextureResource(DuelistArmorItem animatable) { return animatable.getArmorTexture(); }
    @Override
    public ResourceLocation getAnimationResource(DuelistArmorItem animatable) { return ANIMATION; }
}
