// Stand-in for Minecraft (net.minecraft.client.gui.screens.multiplayer.ServerReconfigScreen): holds only what this mod calls.
package net.minecraft.client.gui.screens.multiplayer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ServerReconfigScreen extends Screen {
    public ServerReconfigScreen(Component title) {
        super(title);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
