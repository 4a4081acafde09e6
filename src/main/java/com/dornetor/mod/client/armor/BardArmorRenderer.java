/*
 * Draws bard armor through GeckoLib, handing it a new BardArmorModel that resolves every file
 * location.
 */
package com.dornetor.mod.client.armor;

import com.dornetor.mod.item.armor.BardArmorItem;

import software.bernie.geckolib.renderer.GeoArmorRenderer;

public class BardArmorRenderer extends GeoArmorRenderer<BardArmorItem> {
    public BardArmorRenderer() {
        super(new BardArmorModel());
    }
}
