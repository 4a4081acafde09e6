// Stand-in for Minecraft's Blaze3D renderer (com.mojang.blaze3d.platform.Lighting): holds only what this mod calls.
package com.mojang.blaze3d.platform;

public class Lighting {
    private static String setup = "";

    public static void setupFor3DItems() {
        setup = "3d_items";
    }

    public static void setupForFlatItems() {
        setup = "flat_items";
    }

    public static void setupForEntityInInventory() {
        setup = "entity_in_inventory";
    }
}
