// Stand-in for Minecraft (net.minecraft.client.gui.screens.Screen): holds only what this mod calls.
package net.minecraft.client.gui.screens;

public abstract class Screen implements net.minecraft.client.gui.components.Renderable, net.minecraft.client.gui.components.events.GuiEventListener {
}
