// Stand-in for Minecraft (net.minecraft.client.gui.screens.inventory.AbstractContainerScreen): holds only what this mod calls.
package net.minecraft.client.gui.screens.inventory;

public abstract class AbstractContainerScreen<T extends net.minecraft.world.inventory.AbstractContainerMenu> extends net.minecraft.client.gui.screens.Screen {
}
