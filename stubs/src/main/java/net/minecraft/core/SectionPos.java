// Stand-in for Minecraft (net.minecraft.core.SectionPos): holds only what this mod calls.
package net.minecraft.core;

public class SectionPos extends net.minecraft.core.Vec3i {
    public SectionPos(int x, int y, int z) { super(x, y, z); }

    public static int blockToSectionCoord(int c) { return c >> 4; }
    public static int blockToSectionCoord(double c) { return (int) Math.floor(c) >> 4; }
    public static int sectionToBlockCoord(int c) { return c << 4; }
}
