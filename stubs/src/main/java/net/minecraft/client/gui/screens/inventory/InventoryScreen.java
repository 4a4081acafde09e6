// Stand-in for Minecraft (net.minecraft.client.gui.screens.inventory.InventoryScreen): holds only what this mod calls.
package net.minecraft.client.gui.screens.inventory;

public class InventoryScreen extends net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<net.minecraft.world.inventory.InventoryMenu> {
}
