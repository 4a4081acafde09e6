// Stand-in for Minecraft (net.minecraft.world.level.levelgen.DensityFunction): holds only what this mod calls.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.KeyDispatchDataCodec;

/** A number computed for each block position during terrain generation. */
public interface DensityFunction {
    double compute(FunctionContext context);

    double minValue();

    double maxValue();

    KeyDispatchDataCodec<? extends DensityFunction> codec();

    /** The block position a density is computed at. */
    public interface FunctionContext {
        int blockX();

        int blockY();

        int blockZ();
    }

    /** A density function with no inputs of its own. */
    public interface SimpleFunction extends DensityFunction {
    }
}
