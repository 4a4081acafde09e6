// Stand-in for Minecraft (net.minecraft.network.protocol.game.ServerGamePacketListener): holds only what this mod calls.
package net.minecraft.network.protocol.game;

public interface ServerGamePacketListener {
}
