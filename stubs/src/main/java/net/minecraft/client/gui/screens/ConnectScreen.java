// Stand-in for Minecraft (net.minecraft.client.gui.screens.ConnectScreen): holds only what this mod calls.
package net.minecraft.client.gui.screens;

public class ConnectScreen extends net.minecraft.client.gui.screens.Screen {
}
