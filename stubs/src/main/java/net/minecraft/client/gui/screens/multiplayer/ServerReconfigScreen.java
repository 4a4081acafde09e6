// Stand-in for Minecraft (net.minecraft.client.gui.screens.multiplayer.ServerReconfigScreen): holds only what this mod calls.
package net.minecraft.client.gui.screens.multiplayer;

public class ServerReconfigScreen extends net.minecraft.client.gui.screens.Screen {
}
