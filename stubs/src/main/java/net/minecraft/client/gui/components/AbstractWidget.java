// Stand-in for Minecraft (net.minecraft.client.gui.components.AbstractWidget): holds only what this mod calls.
package net.minecraft.client.gui.components;

public abstract class AbstractWidget implements net.minecraft.client.gui.components.Renderable, net.minecraft.client.gui.components.events.GuiEventListener, net.minecraft.client.gui.narration.NarratableEntry {
}
