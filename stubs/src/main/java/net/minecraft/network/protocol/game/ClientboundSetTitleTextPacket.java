// Stand-in for Minecraft (net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket): holds only what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;

/** The big title line shown to the player. */
public class ClientboundSetTitleTextPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final Component text;

    public ClientboundSetTitleTextPacket(Component text) {
        this.text = text;
    }

    public Component text() {
        return text;
    }

    @Override
    public String toString() {
        return "title: " + text.getString();
    }
}
