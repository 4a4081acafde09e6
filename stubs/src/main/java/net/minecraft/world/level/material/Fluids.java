// Stand-in for Minecraft (net.minecraft.world.level.material.Fluids): holds only what this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;

public class Fluids {
    public static final Fluid EMPTY = new Fluid("empty", 0, false);
    public static final FlowingFluid WATER = new FlowingFluid("water", 5, true, () -> Blocks.WATER);
    public static final FlowingFluid FLOWING_WATER = new FlowingFluid("water", 5, false, () -> Blocks.WATER);
    /**
     * Lava waits 30 ticks here even in the Nether, where Minecraft's lava uses 10.
     */
    public static final FlowingFluid LAVA = new FlowingFluid("lava", 30, true, () -> Blocks.LAVA);
    public static final FlowingFluid FLOWING_LAVA = new FlowingFluid("lava", 30, false, () -> Blocks.LAVA);

    static {
        FlowingFluid.pair(WATER, FLOWING_WATER);
        FlowingFluid.pair(LAVA, FLOWING_LAVA);
    }
}
