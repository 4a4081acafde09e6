// Stand-in for Minecraft (net.minecraft.network.protocol.game.ClientGamePacketListener): holds only what this mod calls.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
