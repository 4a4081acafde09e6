// Stand-in for Minecraft (net.minecraft.network.protocol.game.ClientboundTabListPacket): holds only what this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundTabListPacket implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> {
}
