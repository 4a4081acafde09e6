/*
 * Defines the ship's bow as a full-cube block that faces one of the four horizontal directions and
 * carries a ShipClothBlockEntity. Facing is its only state property and is taken from the placing
 * player's horizontal look direction. Both the outline and the collision shape stay a full cube
 * whatever the facing.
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

/** Proue du navire : bloc plein orienté, porteur d'une entité de bloc de tissu. */
public class ShipBowBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final MapCodec<ShipBowBlock> CODEC = simpleCodec(ShipBowBlock::new);
    /**
     * Cached full-cube outline returned for every state, so turning the bow never changes where it
     * can be targeted.
     */
    private static final VoxelShape PICK = Shapes.block();

    public ShipBowBlock(BlockBehaviour.Properties props) {
        super(props);
        // South is only the fallback facing, because normal placement overwrites it in
        // getStateForPlacement.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Uses the direction the player is facing, so a bow placed while looking east points east.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection());
    }

    @Override
    protected VoxelShape getShape(BlockState s, BlockGetter level, BlockPos pos, CollisionContext ctx) { return PICK; }

    @Override
    protected VoxelShape getCollisionShape(BlockState s, BlockGetter level, BlockPos pos, CollisionContext ctx) { return Shapes.block(); }

    /**
     * Each bow position gets its own ShipClothBlockEntity, the same type the cannon block creates.
     */
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new ShipClothBlockEntity(pos, state); }
}
