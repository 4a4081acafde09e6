// Stand-in for Minecraft (net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket): holds only what this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundBlockEntityDataPacket implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> {
}
