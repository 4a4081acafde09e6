// Stand-in for Minecraft (net.minecraft.client.gui.components.EditBox): holds only what this mod calls.
package net.minecraft.client.gui.components;

public class EditBox extends net.minecraft.client.gui.components.AbstractWidget {
}
