/*
 * Tells GeckoLib which geometry, animation and texture files to use when it draws assassin armor
 * items.
 */
package com.dornetor.mod.client.armor;

import com.dornetor.mod.item.armor.AssassinArmorItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class AssassinArmorModel extends GeoModel<AssassinArmorItem> {
    /**
     * These two paths sit under the foxdeathmod namespace and are built once, whichever item is
     * passed in.
     */
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "geo/armor/assassin.geo.json");
    private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "animations/armor/assassin.animation.json");

    @Override
    public ResourceLocation getModelResource(AssassinArmorItem animatable) { return MODEL; }
    /**
     * The texture, unlike the other two resources, is read from the item itself on each call.
     */
    @Override
    public ResourceLocation getTextureResource(AssassinArmorItem animatable) { return animatable.getArmorTexture(); }
    @Override
    public ResourceLocation getAnimationResource(AssassinArmorItem animatable) { return ANIMATION; }
}
