// Stand-in for Minecraft (net.minecraft.network.protocol.game.ServerboundRenameItemPacket): holds only what this mod calls.
package net.minecraft.network.protocol.game;

public class ServerboundRenameItemPacket {
}
