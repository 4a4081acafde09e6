// Stand-in for Minecraft (net.minecraft.client.gui.screens.ChatScreen): holds only what this mod calls.
package net.minecraft.client.gui.screens;

public class ChatScreen extends net.minecraft.client.gui.screens.Screen {
}
