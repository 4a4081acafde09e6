// Stand-in for Minecraft (net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket): holds only what this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSetTitlesAnimationPacket implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> {
}
