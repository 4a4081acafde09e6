// Stand-in for Minecraft (net.minecraft.world.level.levelgen.RandomState): holds only what this mod calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

/** The noise state of a level's generator: here only its climate sampler. */
public class RandomState {
    private final Climate.Sampler sampler = new Climate.Sampler();

    public Climate.Sampler sampler() {
        return sampler;
    }
}
