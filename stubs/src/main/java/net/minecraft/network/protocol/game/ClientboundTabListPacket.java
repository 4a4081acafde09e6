// Stand-in for Minecraft (net.minecraft.network.protocol.game.ClientboundTabListPacket): holds only what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;

/** Header and footer of the player list. */
public class ClientboundTabListPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final Component header;
    private final Component footer;

    public ClientboundTabListPacket(Component header, Component footer) {
        this.header = header;
        this.footer = footer;
    }

    public Component header() {
        return header;
    }

    public Component footer() {
        return footer;
    }

    @Override
    public String toString() {
        return "tab list: " + header.getString() + " / " + footer.getString();
    }
}
