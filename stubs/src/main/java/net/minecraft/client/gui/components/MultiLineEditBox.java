// Stand-in for Minecraft (net.minecraft.client.gui.components.MultiLineEditBox): holds only what this mod calls.
package net.minecraft.client.gui.components;

public class MultiLineEditBox extends net.minecraft.client.gui.components.AbstractWidget {
}
