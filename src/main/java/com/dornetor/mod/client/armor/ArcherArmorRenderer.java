/*
 * Draws archer armor through GeckoLib, with a fresh ArcherArmorModel supplying every file
 * location.
 */
package com.dornetor.mod.client.armor;

import com.dornetor.mod.item.armor.ArcherArmorItem;

import software.bernie.geckolib.renderer.GeoArmorRenderer;

public class ArcherArmorRenderer extends GeoArmorRenderer<ArcherArmorItem> {
    public ArcherArmorRenderer() {
        super(new ArcherArmorModel());
    }
}
