// Stand-in for Minecraft (net.minecraft.world.level.material.FlowingFluid): holds only what this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.state.BlockState;

/** Water or lava: a fluid with a source and a flowing form, placed as its liquid block. */
public class FlowingFluid extends Fluid {
    private final java.util.function.Supplier<net.minecraft.world.level.block.Block> block;
    private FlowingFluid other;

    FlowingFluid(String name, int tickDelay, boolean source, java.util.function.Supplier<net.minecraft.world.level.block.Block> block) {
        super(name, tickDelay, source);
        this.block = block;
    }

    static void pair(FlowingFluid source, FlowingFluid flowing) {
        source.other = flowing;
        flowing.other = source;
    }

    public FlowingFluid getSource() {
        return isSource(defaultFluidState()) ? this : other;
    }

    public FlowingFluid getFlowing() {
        return isSource(defaultFluidState()) ? other : this;
    }

    public FluidState getSource(boolean falling) {
        return getSource().defaultFluidState();
    }

    @Override
    protected BlockState createLegacyBlock(FluidState state) {
        return block.get().defaultBlockState();
    }
}
