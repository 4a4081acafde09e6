/*
 * Draws knight armor through GeckoLib, with a new KnightArmorModel supplying every file location.
 */
package com.dornetor.mod.client.armor;

import com.dornetor.mod.item.armor.KnightArmorItem;

import software.bernie.geckolib.renderer.GeoArmorRenderer;

public class KnightArmorRenderer extends GeoArmorRenderer<KnightArmorItem> {
    public KnightArmorRenderer() {
        super(new KnightArmorModel());
    }
}
