// Stand-in for Minecraft (net.minecraft.world.Difficulty): holds only what this mod calls.
package net.minecraft.world;

public enum Difficulty {
    ;
}
