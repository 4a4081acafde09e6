/*
 * Gives GeckoLib the geometry, animation and texture locations that it needs to draw warrior armor
 * items.
 */
package com.dornetor.mod.client.armor;

import com.dornetor.mod.item.armor.WarriorArmorItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class WarriorArmorModel extends GeoModel<WarriorArmorItem> {
    /**
     * These paths are built once under the foxdeathmod namespace and are handed back for any item
     * passed.
     */
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "geo/armor/warrior.geo.json");
    private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "animations/armor/warrior.animation.json");

    @Override
    public ResourceLocation getModelResource(WarriorArmorItem animatable) { return MODEL; }
    /**
     * The texture is the only resource read from the item, and it is fetched anew on each call.
     */
    @Override
    public ResourceLocation getTextureResource(WarriorArmorItem animatable) { return animatable.getArmorTexture(); }
    @Override
    public ResourceLocation getAnimationResource(WarriorArmorItem animatable) { return ANIMATION; }
}
