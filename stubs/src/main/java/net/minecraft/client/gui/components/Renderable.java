// Stand-in for Minecraft (net.minecraft.client.gui.components.Renderable): holds only what this mod calls.
package net.minecraft.client.gui.components;

public interface Renderable {
}
