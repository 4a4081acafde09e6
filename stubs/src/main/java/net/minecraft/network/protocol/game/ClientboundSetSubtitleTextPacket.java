// Stand-in for Minecraft (net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket): holds only what this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetSubtitleTextPacket implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> {
}
