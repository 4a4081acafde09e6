// Stand-in for Minecraft (net.minecraft.network.protocol.game.ClientboundSystemChatPacket): holds only what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;

/** A system line for the player: in the chat, or above the hotbar when overlay. */
public class ClientboundSystemChatPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final Component content;
    private final boolean overlay;

    public ClientboundSystemChatPacket(Component content, boolean overlay) {
        this.content = content;
        this.overlay = overlay;
    }

    public Component content() {
        return content;
    }

    public boolean overlay() {
        return overlay;
    }

    @Override
    public String toString() {
        return (overlay ? "action bar: " : "chat: ") + content.getString();
    }
}
