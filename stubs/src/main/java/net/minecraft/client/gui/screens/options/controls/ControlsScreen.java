// Stand-in for Minecraft (net.minecraft.client.gui.screens.options.controls.ControlsScreen): holds only what this mod calls.
package net.minecraft.client.gui.screens.options.controls;

public class ControlsScreen extends net.minecraft.client.gui.screens.Screen {
}
