/*
 * Draws warrior armor through GeckoLib, with a new WarriorArmorModel supplying every file
 * location.
 */
package com.dornetor.mod.client.armor;

import com.dornetor.mod.item.armor.WarriorArmorItem;

import software.bernie.geckolib.renderer.GeoArmorRenderer;

public class WarriorArmorRenderer extends GeoArmorRenderer<WarriorArmorItem> {
    public WarriorArmorRenderer() {
        super(new WarriorArmorModel());
    }
}
