// Stand-in for Minecraft (net.minecraft.world.level.material.Fluid): holds only what this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

/** A fluid kind: empty, water or lava, as a source or flowing. */
public class Fluid {
    private final String name;
    private final int tickDelay;
    private final boolean source;
    private FluidState defaultState;

    protected Fluid(String name, int tickDelay, boolean source) {
        this.name = name;
        this.tickDelay = tickDelay;
        this.source = source;
    }

    /** The fluid family ("empty", "water", "lava"), which is also the name of its tag. */
    public String family() {
        return name;
    }

    public FluidState defaultFluidState() {
        if (defaultState == null) defaultState = new FluidState(this, source ? 8 : 7);
        return defaultState;
    }

    public boolean isSource(FluidState state) {
        return source;
    }

    public boolean isSame(Fluid other) {
        return other != null && other.name.equals(name);
    }

    public int getTickDelay(LevelReader level) {
        return tickDelay;
    }

    protected BlockState createLegacyBlock(FluidState state) {
        return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
    }

    @Override
    public String toString() {
        return name + (source ? "" : "_flowing");
    }
}
