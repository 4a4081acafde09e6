// Stand-in for Minecraft (net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket): holds only what this mod's jobs need.
package net.minecraft.network.protocol.game;

/** The hotbar slot the client's player now holds. */
public record ServerboundSetCarriedItemPacket(int slot) implements net.minecraft.network.protocol.Packet<ServerGamePacketListener> {
    public int getSlot() {
        return slot;
    }
}
