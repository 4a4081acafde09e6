// Stand-in for Minecraft (net.minecraft.network.protocol.game.ServerboundMovePlayerPacket): holds only what this mod calls.
package net.minecraft.network.protocol.game;

/** A player's move as the client reports it; position fields only when hasPosition(). */
public class ServerboundMovePlayerPacket {
    private final double x;
    private final double y;
    private final double z;
    private final boolean hasPos;

    public ServerboundMovePlayerPacket(double x, double y, double z, boolean hasPos) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.hasPos = hasPos;
    }

    public boolean hasPosition() {
        return hasPos;
    }

    public double getX(double fallback) {
        return hasPos ? x : fallback;
    }

    public double getY(double fallback) {
        return hasPos ? y : fallback;
    }

    public double getZ(double fallback) {
        return hasPos ? z : fallback;
    }
}
