// Stand-in for Minecraft (net.minecraft.client.gui.screens.Overlay): holds only what this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Renderable;

public abstract class Overlay implements Renderable {
    public boolean isPauseScreen() {
        return true;
    }
}
