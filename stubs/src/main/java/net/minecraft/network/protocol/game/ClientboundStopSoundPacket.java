// Stand-in for Minecraft (net.minecraft.network.protocol.game.ClientboundStopSoundPacket): holds only what this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundStopSoundPacket implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> {
}
