// Stand-in for Minecraft (net.minecraft.client.gui.screens.achievement.StatsScreen): holds only what this mod calls.
package net.minecraft.client.gui.screens.achievement;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.stats.StatsCounter;

/**
 * Unlike the game's screen, this stub requests and lists no statistics.
 */
public class StatsScreen extends Screen {
    private final Screen lastScreen;
    private final StatsCounter stats;

    public StatsScreen(Screen lastScreen, StatsCounter stats) {
        super(Component.translatable("gui.stats"));
        this.lastScreen = lastScreen;
        this.stats = stats;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(lastScreen);
    }
}
