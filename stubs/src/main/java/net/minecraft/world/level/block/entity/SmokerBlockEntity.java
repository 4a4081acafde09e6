// Stand-in for Minecraft (net.minecraft.world.level.block.entity.SmokerBlockEntity): holds only what this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

public class SmokerBlockEntity extends net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity {
    public SmokerBlockEntity(BlockPos pos, BlockState state) {
        // Unlike Minecraft, this constructor passes no RecipeType.SMOKING to the superclass.
        super(BlockEntityType.SMOKER, pos, state);
    }

    @Override
    protected Component getDefaultName() {
        return Component.translatable("container.smoker");
    }
}
