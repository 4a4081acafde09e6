/*
 * Draws cleric armor through GeckoLib, with a new ClericArmorModel supplying every file location.
 */
package com.dornetor.mod.client.armor;

import com.dornetor.mod.item.armor.ClericArmorItem;

import software.bernie.geckolib.renderer.GeoArmorRenderer;

public class ClericArmorRenderer extends GeoArmorRenderer<ClericArmorItem> {
    public ClericArmorRenderer() {
        super(new ClericArmorModel());
    }
}
