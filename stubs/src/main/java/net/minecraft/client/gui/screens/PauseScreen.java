// Stand-in for Minecraft (net.minecraft.client.gui.screens.PauseScreen): holds only what this mod calls.
package net.minecraft.client.gui.screens;

public class PauseScreen extends net.minecraft.client.gui.screens.Screen {
}
