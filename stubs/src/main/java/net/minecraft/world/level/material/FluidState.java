// Stand-in for Minecraft (net.minecraft.world.level.material.FluidState): holds only what this mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** A fluid and its amount (8 for a source) at a position. */
public final class FluidState {
    private final Fluid type;
    private final int amount;

    public FluidState(Fluid type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Fluid getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    public boolean isSource() {
        return type.isSource(this);
    }

    public boolean is(Fluid fluid) {
        return type == fluid;
    }

    /** Vanilla's fluid tags: "water" holds water and flowing water, "lava" holds lava and flowing lava. */
    public boolean is(TagKey<Fluid> tag) {
        return !isEmpty() && tag.location().getPath().equals(type.family());
    }

    public float getOwnHeight() {
        return amount / 9.0F;
    }

    public float getHeight(BlockGetter level, BlockPos pos) {
        return level.getFluidState(pos.above()).getType().isSame(type) ? 1.0F : getOwnHeight();
    }

    public BlockState createLegacyBlock() {
        return type.createLegacyBlock(this);
    }

    @Override
    public String toString() {
        return type + "[" + amount + "]";
    }
}
