/*
 * Draws paladin armor through GeckoLib, with a new PaladinArmorModel supplying every file
 * location.
 */
package com.dornetor.mod.client.armor;

import com.dornetor.mod.item.armor.PaladinArmorItem;

import software.bernie.geckolib.renderer.GeoArmorRenderer;

public class PaladinArmorRenderer extends GeoArmorRenderer<PaladinArmorItem> {
    public PaladinArmorRenderer() {
        super(new PaladinArmorModel());
    }
}
