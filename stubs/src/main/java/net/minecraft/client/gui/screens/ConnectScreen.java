// Stand-in for Minecraft (net.minecraft.client.gui.screens.ConnectScreen): holds only what this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

public class ConnectScreen extends Screen {
    private final Screen parent;
    private final ServerAddress address;

    private ConnectScreen(Screen parent, ServerAddress address) {
        super(Component.translatable("connect.connecting"));
        this.parent = parent;
        this.address = address;
    }

    /**
     * Starts joining a server: remembers it as the current server and shows the connecting screen.
     * This stand-in has no network client; the start's integrated server is the only world to join.
     */
    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData serverData,
            boolean quickPlay, TransferState transferState) {
        minecraft.disconnect();
        minecraft.setCurrentServer(serverData);
        minecraft.setScreen(new ConnectScreen(parent, address));
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
