/*
 * Supplies GeckoLib with the geometry, animation and texture locations that it draws knight armor
 * items from.
 */
package com.dornetor.mod.client.armor;

import com.dornetor.mod.item.armor.KnightArmorItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class KnightArmorModel extends GeoModel<KnightArmorItem> {
    /**
     * Both paths are created once under the foxdeathmod namespace and are shared across every
     * item.
     */
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "geo/armor/knight.geo.json");
    private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "animations/armor/knight.animation.json");

    @Override
    public ResourceLocation getModelResource(KnightArmorItem animatable) { return MODEL; }
    /**
     * The texture is the one resource taken from the item, and it is read again on each call.
     */
    @Override
    public ResourceLocation getTextureResource(KnightArmorItem animatable) { return animatable.getArmorTexture(); }
    @Override
    public ResourceLocation getAnimationResource(KnightArmorItem animatable) { return ANIMATION; }
}
