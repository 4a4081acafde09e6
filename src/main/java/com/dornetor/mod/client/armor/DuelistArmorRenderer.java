/*
 * Draws duelist armor through GeckoLib, with a new DuelistArmorModel supplying every file
 * location.
 */
package com.dornetor.mod.client.armor;

import com.dornetor.mod.item.armor.DuelistArmorItem;

import software.bernie.geckolib.renderer.GeoArmorRenderer;

public class DuelistArmorRenderer extends GeoArmorRenderer<DuelistArmorItem> {
    public DuelistArmorRenderer() {
        super(new DuelistArmorModel());
    }
}
