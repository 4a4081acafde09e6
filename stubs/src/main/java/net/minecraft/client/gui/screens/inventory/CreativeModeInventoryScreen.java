// Stand-in for Minecraft (net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen): holds only what this mod calls.
package net.minecraft.client.gui.screens.inventory;

public class CreativeModeInventoryScreen extends net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen.ItemPickerMenu> {
    public static class ItemPickerMenu extends net.minecraft.world.inventory.AbstractContainerMenu {
    }
}
