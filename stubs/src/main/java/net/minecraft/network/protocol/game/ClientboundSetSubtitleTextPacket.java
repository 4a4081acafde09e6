// Stand-in for Minecraft (net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket): holds only what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;

/** The subtitle line shown under the title. */
public class ClientboundSetSubtitleTextPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final Component text;

    public ClientboundSetSubtitleTextPacket(Component text) {
        this.text = text;
    }

    public Component text() {
        return text;
    }

    @Override
    public String toString() {
        return "subtitle: " + text.getString();
    }
}
