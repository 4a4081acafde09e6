// Stand-in for Minecraft (net.minecraft.world.level.block.BedBlock): holds only what this mod calls.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class BedBlock extends HorizontalDirectionalBlock implements EntityBlock {
    private final net.minecraft.world.item.DyeColor color;

    public BedBlock(net.minecraft.world.item.DyeColor color, BlockBehaviour.Properties properties) {
        super(properties);
        this.color = color;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // The state holds only the facing. Minecraft's bed also has part and occupied properties.
        builder.add(FACING);
    }

    @Override
    protected MapCodec<? extends BedBlock> codec() {
        return simpleCodec(p -> new BedBlock(color, p));
    }

    @Override
    public net.minecraft.world.level.block.entity.BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new net.minecraft.world.level.block.entity.BedBlockEntity(pos, state, color);
    }

    public net.minecraft.world.item.DyeColor getColor() {
        return color;
    }
}
