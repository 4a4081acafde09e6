// Stand-in for Minecraft (net.minecraft.client.gui.components.AbstractButton): holds only what this mod calls.
package net.minecraft.client.gui.components;

public abstract class AbstractButton extends net.minecraft.client.gui.components.AbstractWidget {
}
