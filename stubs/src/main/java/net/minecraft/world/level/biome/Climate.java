// Stand-in for Minecraft (net.minecraft.world.level.biome.Climate): holds only what this mod calls.
package net.minecraft.world.level.biome;

public class Climate {
    public static class Sampler {
    }
}
