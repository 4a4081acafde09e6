/*
 * Points GeckoLib at the geometry, animation and texture files that it needs to draw bard armor
 * items.
 */
package com.dornetor.mod.client.armor;

import com.dornetor.mod.item.armor.BardArmorItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class BardArmorModel extends GeoModel<BardArmorItem> {
    /**
     * Both fixed paths live under the foxdeathmod namespace and are created once for all items.
     */
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "geo/armor/bard.geo.json");
    private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "animations/armor/bard.animation.json");

    @Override
    public ResourceLocation getModelResource(BardArmorItem animatable) { return MODEL; }
    /**
     * The texture comes from the item on every call rather than from a constant.
     */
    @Override
    public ResourceLocation getTextureResource(BardArmorItem animatable) { return animatable.getArmorTexture(); }
    @Override
    public ResourceLocation getAnimationResource(BardArmorItem animatable) { return ANIMATION; }
}
