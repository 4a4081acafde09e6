// Stand-in for Minecraft (net.minecraft.world.level.block.entity.FurnaceBlockEntity): holds only what this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

public class FurnaceBlockEntity extends net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity {
    public FurnaceBlockEntity(BlockPos pos, BlockState state) {
        // Unlike Minecraft, this constructor passes no RecipeType.SMELTING to the superclass.
        super(BlockEntityType.FURNACE, pos, state);
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("container.furnace");
    }
}
