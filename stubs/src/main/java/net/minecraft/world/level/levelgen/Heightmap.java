// Stand-in for Minecraft (net.minecraft.world.level.levelgen.Heightmap): holds only what this mod calls.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types {
        ;
    }
}
