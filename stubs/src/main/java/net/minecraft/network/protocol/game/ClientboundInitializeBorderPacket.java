// Stand-in for Minecraft (net.minecraft.network.protocol.game.ClientboundInitializeBorderPacket): holds only what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.world.level.border.WorldBorder;

/** The world border as the player's client should set it up. */
public class ClientboundInitializeBorderPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final double centerX;
    private final double centerZ;
    private final double size;

    public ClientboundInitializeBorderPacket(WorldBorder border) {
        this.centerX = border.getCenterX();
        this.centerZ = border.getCenterZ();
        this.size = border.getSize();
    }

    public double getNewCenterX() {
        return centerX;
    }

    public double getNewCenterZ() {
        return centerZ;
    }

    public double getNewSize() {
        return size;
    }

    @Override
    public String toString() {
        return "world border: center " + centerX + "," + centerZ + " size " + size;
    }
}
