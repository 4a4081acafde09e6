// Stand-in for Minecraft (net.minecraft.client.gui.screens.options.OptionsScreen): holds only what this mod calls.
package net.minecraft.client.gui.screens.options;

public class OptionsScreen extends net.minecraft.client.gui.screens.Screen {
}
