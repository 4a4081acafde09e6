// Stand-in for Minecraft (net.minecraft.world.level.levelgen.DensityFunction): holds only what this mod calls.
package net.minecraft.world.level.levelgen;

public interface DensityFunction {
    public interface FunctionContext {
    }
    public interface SimpleFunction {
    }
}
