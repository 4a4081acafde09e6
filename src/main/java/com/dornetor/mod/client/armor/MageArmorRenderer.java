/*
 * Draws mage armor through GeckoLib, with a new MageArmorModel supplying every file location.
 */
package com.dornetor.mod.client.armor;

import com.dornetor.mod.item.armor.MageArmorItem;

import software.bernie.geckolib.renderer.GeoArmorRenderer;

public class MageArmorRenderer extends GeoArmorRenderer<MageArmorItem> {
    public MageArmorRenderer() {
        super(new MageArmorModel());
    }
}
