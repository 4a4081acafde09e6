// Stand-in for Minecraft (net.minecraft.client.gui.components.Button): holds only what this mod calls.
package net.minecraft.client.gui.components;

public class Button extends net.minecraft.client.gui.components.AbstractButton {
}
