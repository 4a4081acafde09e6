// Stand-in for Minecraft (net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket): holds only what this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetTitleTextPacket implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> {
}
