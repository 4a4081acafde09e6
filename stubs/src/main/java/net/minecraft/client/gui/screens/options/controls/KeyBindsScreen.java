// Stand-in for Minecraft (net.minecraft.client.gui.screens.options.controls.KeyBindsScreen): holds only what this mod calls.
package net.minecraft.client.gui.screens.options.controls;

public class KeyBindsScreen extends net.minecraft.client.gui.screens.Screen {
}
