// Stand-in for Minecraft (net.minecraft.client.gui.components.events.GuiEventListener): holds only what this mod calls.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
}
