/*
 * Maps archer armor items to the GeckoLib geometry, animation and texture files that are used when
 * the armor is drawn.
 */
package com.dornetor.mod.client.armor;

import com.dornetor.mod.item.armor.ArcherArmorItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class ArcherArmorModel extends GeoModel<ArcherArmorItem> {
    /**
     * Geometry and animation paths are built once under the foxdeathmod namespace and are shared
     * by every item.
     */
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "geo/armor/archer.geo.json");
    private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "animations/armor/archer.animation.json");

    @Override
    public ResourceLocation getModelResource(ArcherArmorItem animatable) { return MODEL; }
    /**
     * Only the texture is asked of the item, again on each call.
     */
    @Override
    public ResourceLocation getTextureResource(ArcherArmorItem animatable) { return animatable.getArmorTexture(); }
    @Override
    public ResourceLocation getAnimationResource(ArcherArmorItem animatable) { return ANIMATION; }
}
