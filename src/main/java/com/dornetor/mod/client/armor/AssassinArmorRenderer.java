/*
 * Draws assassin armor through GeckoLib, with each renderer building its own AssassinArmorModel
 * for file locations.
 */
package com.dornetor.mod.client.armor;

import com.dornetor.mod.item.armor.AssassinArmorItem;

import software.bernie.geckolib.renderer.GeoArmorRenderer;

public class AssassinArmorRenderer extends GeoArmorRenderer<AssassinArmorItem> {
    public AssassinArmorRenderer() {
        super(new AssassinArmorModel());
    }
}
