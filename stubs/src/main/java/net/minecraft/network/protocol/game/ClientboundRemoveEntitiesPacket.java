// Stand-in for Minecraft (net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket): holds only what this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundRemoveEntitiesPacket implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> {
}
