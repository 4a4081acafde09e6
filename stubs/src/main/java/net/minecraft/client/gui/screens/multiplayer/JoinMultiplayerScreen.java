// Stand-in for Minecraft (net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen): holds only what this mod calls.
package net.minecraft.client.gui.screens.multiplayer;

public class JoinMultiplayerScreen extends net.minecraft.client.gui.screens.Screen {
}
