// Stand-in for Minecraft (net.minecraft.client.gui.GuiGraphics): holds only what this mod calls.
package net.minecraft.client.gui;

public class GuiGraphics {
}
