// Stand-in for Minecraft (net.minecraft.world.level.biome.Climate): holds only what this mod calls.
package net.minecraft.world.level.biome;

public class Climate {
    /** Samples the climate noise at a position; the stand-in world has one flat climate. */
    public static class Sampler {
    }
}
