// Stand-in for Minecraft (net.minecraft.core.Vec3i): holds only what this mod calls.
package net.minecraft.core;

public class Vec3i implements Comparable<Vec3i> {
    protected int x;
    protected int y;
    protected int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec3i v && v.getX() == getX() && v.getY() == getY() && v.getZ() == getZ();
    }

    @Override
    public int hashCode() { return (getY() + getZ() * 31) * 31 + getX(); }

    @Override
    public int compareTo(Vec3i o) {
        if (getY() != o.getY()) return Integer.compare(getY(), o.getY());
        if (getZ() != o.getZ()) return Integer.compare(getZ(), o.getZ());
        return Integer.compare(getX(), o.getX());
    }

    public double distSqr(Vec3i o) {
        double dx = getX() - o.getX(), dy = getY() - o.getY(), dz = getZ() - o.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    public int distManhattan(Vec3i o) {
        return Math.abs(o.getX() - getX()) + Math.abs(o.getY() - getY()) + Math.abs(o.getZ() - getZ());
    }

    public String toShortString() { return getX() + ", " + getY() + ", " + getZ(); }

    /**
     * This stub prints "[x, y, z]", unlike Minecraft, whose Vec3i.toString gives the class name
     * with named fields, such as Vec3i{x=1, y=2, z=3}.
     */
    @Override
    public String toString() { return "[" + getX() + ", " + getY() + ", " + getZ() + "]"; }
}
