/*
 * GeckoLib item renderer for the grimoires. Every grimoire shares the mage_grimoire geometry,
 * texture and page animation (animation.mage_grimoire.idle, looped by GrimoireItem's "pages"
 * controller). create() builds a new renderer; GrimoireItem builds one per render provider, on
 * first use, and keeps it.
 */
package com.dornetor.mod.client.item;

import com.dornetor.mod.item.GrimoireItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;

/** Rendu 3D du grimoire, pages animées. */
public class GrimoireRenderer extends GeoItemRenderer<GrimoireItem> {

    private static final ResourceLocation MODEL =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "geo/item/mage_grimoire.geo.json");
    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/item/mage_grimoire.png");
    private static final ResourceLocation ANIMATION =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "animations/item/mage_grimoire.animation.json");

    private GrimoireRenderer() {
        super(new GeoModel<GrimoireItem>() {
            @Override public ResourceLocation getModelResource(GrimoireItem item) { return MODEL; }
            @Override public ResourceLocation getTextureResource(GrimoireItem item) { return TEXTURE; }
            @Override public ResourceLocation getAnimationResource(GrimoireItem item) { return ANIMATION; }
        });
    }

    public static GrimoireRenderer create() {
        return new GrimoireRenderer();
    }
}
