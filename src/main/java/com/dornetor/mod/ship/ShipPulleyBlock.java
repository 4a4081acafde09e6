/*
 * Block with a horizontal facing and a small centred shape that holds a ShipClothBlockEntity.
 * FACING is its only state property; it defaults to EAST, and when placed it turns toward the
 * player who placed it. The codec rebuilds the block from its properties alone.
 */
package com.dornetor.mod.ship;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * La poulie : un bloc orienté, porteur d'un bloc-entité de toile
 * ({@link ShipClothBlockEntity}).
 */
public class ShipPulleyBlock extends HorizontalDirectionalBlock implements EntityBlock {

    /**
     * Returned by codec(), which HorizontalDirectionalBlock requires; it carries nothing beyond
     * the block properties.
     */
    public static final MapCodec<ShipPulleyBlock> CODEC = simpleCodec(ShipPulleyBlock::new);

    /** Un bloc de 8 × 10 × 8 pixels, au centre. */
    private static final VoxelShape SHAPE =
            Block.box(4, 0, 4, 12, 10, 12);

    public ShipPulleyBlock(BlockBehaviour.Properties props) {
        super(props);
        // FACING is already known here because the Block constructor calls
        // createBlockStateDefinition before this line runs.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.EAST));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Taking the opposite of the placer's horizontal look direction makes the front face the
        // player.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state,
                                  BlockGetter level,
                                  BlockPos pos,
                                  CollisionContext ctx) {
        // The box is centred on both horizontal axes, so one shape fits every facing.
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every pulley position gets its own new cloth block entity, whatever its facing.
        return new ShipClothBlockEntity(pos, state);
    }
}
