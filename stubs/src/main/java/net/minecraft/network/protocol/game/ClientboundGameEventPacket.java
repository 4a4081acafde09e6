// Stand-in for Minecraft (net.minecraft.network.protocol.game.ClientboundGameEventPacket): holds only what this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundGameEventPacket implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> {
}
