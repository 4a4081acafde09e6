// Stand-in for Minecraft (net.minecraft.client.gui.screens.LevelLoadingScreen): holds only what this mod calls.
package net.minecraft.client.gui.screens;

public class LevelLoadingScreen extends net.minecraft.client.gui.screens.Screen {
}
