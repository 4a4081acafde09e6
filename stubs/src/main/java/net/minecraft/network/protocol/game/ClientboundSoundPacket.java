// Stand-in for Minecraft (net.minecraft.network.protocol.game.ClientboundSoundPacket): holds only what this mod calls.
package net.minecraft.network.protocol.game;

public class ClientboundSoundPacket implements net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> {
}
