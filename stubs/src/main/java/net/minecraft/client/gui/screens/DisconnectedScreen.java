// Stand-in for Minecraft (net.minecraft.client.gui.screens.DisconnectedScreen): holds only what this mod calls.
package net.minecraft.client.gui.screens;

public class DisconnectedScreen extends net.minecraft.client.gui.screens.Screen {
}
