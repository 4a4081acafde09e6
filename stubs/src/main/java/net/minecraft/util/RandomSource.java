// Stand-in for Minecraft (net.minecraft.util.RandomSource): holds only what this mod calls.
package net.minecraft.util;

public interface RandomSource {
}
