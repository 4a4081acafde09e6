// Stand-in for Minecraft (net.minecraft.client.gui.screens.inventory.HopperScreen): holds only what this mod calls.
package net.minecraft.client.gui.screens.inventory;

public class HopperScreen extends net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<net.minecraft.world.inventory.AbstractContainerMenu> {
}
