// Stand-in for Minecraft (net.minecraft.client.gui.screens.options.OptionsScreen): holds only what this mod calls.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Options;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Adds no option buttons, unlike the game's screen.
 */
public class OptionsScreen extends Screen {
    private final Screen lastScreen;
    protected final Options options;

    public OptionsScreen(Screen lastScreen, Options options) {
        super(Component.translatable("options.title"));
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
