// Stand-in for Minecraft (net.minecraft.client.gui.screens.inventory.ContainerScreen): holds only what this mod calls.
package net.minecraft.client.gui.screens.inventory;

public class ContainerScreen extends net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<net.minecraft.world.inventory.ChestMenu> {
}
