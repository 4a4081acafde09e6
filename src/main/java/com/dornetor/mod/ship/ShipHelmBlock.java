/*
 * The ship's helm: an oriented block that holds a ShipClothBlockEntity, whose renderer draws the
 * wheel along FACING. Standing in the world it does nothing on a click; once the ship is launched,
 * ShipEntity finds the helm among its blocks and a click on it lets the player take the wheel.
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
 * La barre du navire : un bloc orienté, porteur d'un bloc-entité de toile
 * ({@link ShipClothBlockEntity}) qui dessine la roue.
 */
public class ShipHelmBlock extends HorizontalDirectionalBlock implements EntityBlock {

    public static final MapCodec<ShipHelmBlock> CODEC = simpleCodec(ShipHelmBlock::new);

    /** Le pied de la barre : 8 × 14 × 8 pixels, au centre. */
    private static final VoxelShape SHAPE = Block.box(4, 0, 4, 12, 14, 12);

    public ShipHelmBlock(BlockBehaviour.Properties props) {
        super(props);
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
        // La roue fait face au joueur qui la pose.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ShipClothBlockEntity(pos, state);
    }
}
