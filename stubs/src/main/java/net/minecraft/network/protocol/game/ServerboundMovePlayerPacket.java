// Stand-in for Minecraft (net.minecraft.network.protocol.game.ServerboundMovePlayerPacket): holds only what this mod calls.
package net.minecraft.network.protocol.game;

public class ServerboundMovePlayerPacket {
}
