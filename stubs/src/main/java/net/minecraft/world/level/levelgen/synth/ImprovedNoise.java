// Stand-in for Minecraft (net.minecraft.world.level.levelgen.synth.ImprovedNoise): holds only what this mod calls.
package net.minecraft.world.level.levelgen.synth;

public class ImprovedNoise {
}
