// Stand-in for Minecraft (net.minecraft.client.gui.screens.options.controls.ControlsScreen): holds only what this mod calls.
package net.minecraft.client.gui.screens.options.controls;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * No buttons here, unlike the game's screen with key and mouse settings.
 */
public class ControlsScreen extends Screen {
    private final Screen lastScreen;
    protected final Options options;

    public ControlsScreen(Screen lastScreen, Options options) {
        super(Component.translatable("controls.title"));
        this.lastScreen = lastScreen;
        this.options = options;
    }

    @Override
    public void removed() {
        options.save();
    }

    @Override
    public void onClose() {
        minecraft.setScreen(lastScreen);
    }
}
