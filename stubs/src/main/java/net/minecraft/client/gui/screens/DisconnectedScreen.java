// Stand-in for Minecraft (net.minecraft.client.gui.screens.DisconnectedScreen): holds only what this mod calls.
package net.minecraft.client.gui.screens;

import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;

/** Shown when the connection closed: the title and why (the details); the parent is the screen to go back to. */
public class DisconnectedScreen extends Screen {
    private final Screen parent;
    private final DisconnectionDetails details;

    public DisconnectedScreen(Screen parent, Component title, DisconnectionDetails details) {
        super(title);
        this.parent = parent;
        this.details = details;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
