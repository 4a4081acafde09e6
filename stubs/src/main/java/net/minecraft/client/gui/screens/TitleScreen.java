// Stand-in for Minecraft (net.minecraft.client.gui.screens.TitleScreen): holds only what this mod calls.
package net.minecraft.client.gui.screens;

public class TitleScreen extends net.minecraft.client.gui.screens.Screen {
}
