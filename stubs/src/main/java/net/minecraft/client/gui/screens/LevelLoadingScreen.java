// Stand-in for Minecraft (net.minecraft.client.gui.screens.LevelLoadingScreen): holds only what this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class LevelLoadingScreen extends Screen {
    public LevelLoadingScreen() {
        super(Component.translatable("narrator.loading"));
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
