/*
 * Defines a sail block that faces a horizontal direction, can be targeted through a small outline
 * but has no collision, and carries a ShipClothBlockEntity. Each instance holds its own sail width
 * and height, and placement takes the placer's horizontal facing.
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
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Une voile : tissu sur le mât, sans collision. */
public class ShipSailBlock extends HorizontalDirectionalBlock implements EntityBlock {
    /**
     * Blocks decoded through this codec always get width 5 and height 3, whatever the registered
     * instance was built with.
     */
    public static final MapCodec<ShipSailBlock> CODEC =
            simpleCodec(p -> new ShipSailBlock(p, 5, 3));

    /**
     * Fixed per instance by the constructor.
     */
    public final int sailW, sailH;
    /**
     * Pixel units: a post 6 wide and 12 tall in the middle of the block, the same for every
     * facing.
     */
    private static final VoxelShape PICK = Block.box(5, 2, 5, 11, 14, 11);

    public ShipSailBlock(BlockBehaviour.Properties props, int sailW, int sailH) {
        super(props);
        this.sailW = sailW;
        this.sailH = sailH;
        // This works only because createBlockStateDefinition adds FACING while the superclass
        // constructor builds the state definition.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH));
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
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return PICK; // forme de visée uniquement : jamais solide
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Entities pass through the sail, while PICK still gives it an outline and a click target.
        return Shapes.empty();
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ShipClothBlockEntity(pos, state);
    }

}
