// Stand-in for Minecraft (net.minecraft.world.level.border.WorldBorder): holds only what this mod calls.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

/** A square border around a centre; positions inside it are in the world. */
public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7;

    public double getCenterX() {
        return centerX;
    }

    public double getCenterZ() {
        return centerZ;
    }

    /**
     * This only stores the centre, while Minecraft's setCenter also notifies the border's
     * listeners.
     */
    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
    }

    public double getSize() {
        return size;
    }

    /**
     * This only stores the size, while Minecraft's setSize also notifies the border's listeners.
     */
    public void setSize(double size) {
        this.size = size;
    }

    public double getMinX() {
        return centerX - size / 2;
    }

    public double getMaxX() {
        return centerX + size / 2;
    }

    public double getMinZ() {
        return centerZ - size / 2;
    }

    public double getMaxZ() {
        return centerZ + size / 2;
    }

    public boolean isWithinBounds(double x, double z) {
        return x >= getMinX() && x < getMaxX() && z >= getMinZ() && z < getMaxZ();
    }

    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds(pos.getX(), pos.getZ());
    }

    public boolean isWithinBounds(ChunkPos pos) {
        return isWithinBounds(pos.getMinBlockX(), pos.getMinBlockZ()) || isWithinBounds(pos.getMaxBlockX(), pos.getMaxBlockZ());
    }

    public double getDistanceToBorder(double x, double z) {
        return Math.min(Math.min(x - getMinX(), getMaxX() - x), Math.min(z - getMinZ(), getMaxZ() - z));
    }
}
