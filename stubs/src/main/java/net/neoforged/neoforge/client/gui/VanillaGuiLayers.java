// Stand-in for NeoForge (net.neoforged.neoforge.client.gui.VanillaGuiLayers): holds only what this mod calls.
package net.neoforged.neoforge.client.gui;

public class VanillaGuiLayers {
}
