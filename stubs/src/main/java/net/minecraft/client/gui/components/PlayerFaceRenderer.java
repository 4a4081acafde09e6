// Stand-in for Minecraft (net.minecraft.client.gui.components.PlayerFaceRenderer): holds only what this mod calls.
package net.minecraft.client.gui.components;

public class PlayerFaceRenderer {
}
