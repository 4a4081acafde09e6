// Stand-in for Minecraft (net.minecraft.network.protocol.game.ServerboundRenameItemPacket): holds only what this mod calls.
package net.minecraft.network.protocol.game;

/** The name typed into an anvil-like rename field. */
public class ServerboundRenameItemPacket implements net.minecraft.network.protocol.Packet<ServerGamePacketListener> {
    private final String name;

    public ServerboundRenameItemPacket(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
