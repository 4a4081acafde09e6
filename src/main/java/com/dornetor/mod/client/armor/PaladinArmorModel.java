/*
 * Maps paladin armor items to the geometry, animation and texture files that GeckoLib uses to draw
 * them.
 */
package com.dornetor.mod.client.armor;

import com.dornetor.mod.item.armor.PaladinArmorItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class PaladinArmorModel extends GeoModel<PaladinArmorItem> {
    /**
     * Geometry and animation are resolved once under the foxdeathmod namespace and do not depend
     * on the item.
     */
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "geo/armor/paladin.geo.json");
    private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "animations/armor/paladin.animation.json");

    @Override
    public ResourceLocation getModelResource(PaladinArmorItem animatable) { return MODEL; }
    /**
     * Only the texture varies with the argument, since the item is asked for it on every call.
     */
    @Override
    public ResourceLocation getTextureResource(PaladinArmorItem animatable) { return animatable.getArmorTexture(); }
    @Override
    public ResourceLocation getAnimationResource(PaladinArmorItem animatable) { return ANIMATION; }
}
