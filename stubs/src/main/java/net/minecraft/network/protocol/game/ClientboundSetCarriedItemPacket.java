// Stand-in for Minecraft (net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket): holds only what this mod's jobs need.
package net.minecraft.network.protocol.game;

/** The hotbar slot the server made the player hold. */
public record ClientboundSetCarriedItemPacket(int slot) implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
}
