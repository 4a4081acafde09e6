// Stand-in for Minecraft (net.minecraft.world.Difficulty): holds only what this mod calls.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL,
    EASY,
    NORMAL,
    HARD;

    public int getId() { return ordinal(); }
}
