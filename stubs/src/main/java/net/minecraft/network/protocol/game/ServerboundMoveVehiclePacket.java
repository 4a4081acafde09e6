// Stand-in for Minecraft (net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket): holds only what this mod's jobs need.
package net.minecraft.network.protocol.game;

import net.minecraft.world.entity.Entity;

/** Where the vehicle a client drives now stands, sent by that client. */
public record ServerboundMoveVehiclePacket(double x, double y, double z, float yRot, float xRot)
        implements net.minecraft.network.protocol.Packet<ServerGamePacketListener> {
    public ServerboundMoveVehiclePacket(Entity vehicle) {
        this(vehicle.getX(), vehicle.getY(), vehicle.getZ(), vehicle.getYRot(), vehicle.getXRot());
    }
}
