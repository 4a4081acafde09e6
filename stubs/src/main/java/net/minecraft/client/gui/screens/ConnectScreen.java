// Stand-in for Minecraft (net.minecraft.client.gui.screens.ConnectScreen): holds only what this mod calls.
package net.minecraft.client.gui.screens;

import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

public class ConnectScreen extends Screen {
    /**
     * How the client joins a server here: this stand-in has no network client, so the host sets the
     * one server there is (the start's own integrated server), which every address leads to. It
     * logs the client's player in and gives the client its world again.
     */
    public static Consumer<ServerAddress> localServer;

    private final Screen parent;
    private final ServerAddress address;
    private boolean tried;

    private ConnectScreen(Screen parent, ServerAddress address) {
        super(Component.translatable("connect.connecting"));
        this.parent = parent;
        this.address = address;
    }

    /** Starts joining a server: remembers it as the current server and shows the connecting screen. */
    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData serverData,
            boolean quickPlay, TransferState transferState) {
        minecraft.disconnect();
        minecraft.setCurrentServer(serverData);
        minecraft.setScreen(new ConnectScreen(parent, address));
    }

    /** The connection is made at the screen's first tick; once logged in the client plays and the screen closes. */
    @Override
    public void tick() {
        super.tick();
        if (tried || localServer == null) return;
        tried = true;
        ServerData joining = minecraft.getCurrentServer();
        localServer.accept(address);
        if (minecraft.player == null) return;
        minecraft.setCurrentServer(joining);
        if (minecraft.screen == this) minecraft.setScreen(null);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
