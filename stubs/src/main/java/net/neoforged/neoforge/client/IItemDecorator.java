// Stand-in for NeoForge (net.neoforged.neoforge.client.IItemDecorator): holds only what this mod calls.
package net.neoforged.neoforge.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

/** Draws over an item's slot icon at (xOffset, yOffset); answers whether it drew anything. */
@FunctionalInterface
public interface IItemDecorator {
    boolean render(GuiGraphics guiGraphics, Font font, ItemStack stack, int xOffset, int yOffset);
}
