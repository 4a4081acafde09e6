// Stand-in for Minecraft (net.minecraft.client.gui.screens.inventory.DispenserScreen): holds only what this mod calls.
package net.minecraft.client.gui.screens.inventory;

public class DispenserScreen extends net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<net.minecraft.world.inventory.AbstractContainerMenu> {
}
