/*
 * Defines a table block with four boolean side flags, one per horizontal side, each recording
 * whether the same block sits on that side. The flags are set at placement and refreshed whenever
 * a horizontal neighbour changes. They are packed into a four-bit mask that indexes sixteen
 * precomputed shapes, so a corner leg is kept only where both adjoining sides are free. Each
 * placed table also gets a block entity that holds nothing beyond its registered type.
 */
package com.dornetor.mod.ship;

import com.dornetor.mod.FoxBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Map table that joins with neighbouring tables: each side flag is set when a table
 * sits next to it, and the legs on joined sides are left out of the shape.
 */
public class ShipMapTableBlock extends Block implements EntityBlock {

    /**
     * Reuses the vanilla horizontal boolean properties, so the state carries four independent side
     * flags.
     */
    public static final BooleanProperty NORTH = net.minecraft.world.level.block.state.properties.BlockStateProperties.NORTH;
    public static final BooleanProperty EAST  = net.minecraft.world.level.block.state.properties.BlockStateProperties.EAST;
    public static final BooleanProperty SOUTH = net.minecraft.world.level.block.state.properties.BlockStateProperties.SOUTH;
    public static final BooleanProperty WEST  = net.minecraft.world.level.block.state.properties.BlockStateProperties.WEST;

    /**
     * Box coordinates are in sixteenths of a block. The top is a full-width slab from height 13 to
     * 16, and each leg is a 3x3 column, inset by one from two edges, reaching up to the slab.
     */
    private static final VoxelShape TOP = Block.box(0, 13, 0, 16, 16, 16);
    private static final VoxelShape LEG_NW = Block.box(1, 0, 1, 4, 13, 4);
    private static final VoxelShape LEG_NE = Block.box(12, 0, 1, 15, 13, 4);
    private static final VoxelShape LEG_SW = Block.box(1, 0, 12, 4, 13, 15);
    private static final VoxelShape LEG_SE = Block.box(12, 0, 12, 15, 13, 15);

    public ShipMapTableBlock(BlockBehaviour.Properties props) {
        super(props);
        // Starts with all four flags false, which is a free-standing table with all legs (mask 0).
        registerDefaultState(stateDefinition.any()
                .setValue(NORTH, false).setValue(EAST, false).setValue(SOUTH, false).setValue(WEST, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        // All four flags must be registered here, otherwise setValue on them in the constructor
        // and in later updates would be rejected.
        b.add(NORTH, EAST, SOUTH, WEST);
    }

    /**
     * Anything that is not north, east or south falls through to WEST, so this relies on getting
     * horizontal directions only. Both callers guarantee that: placement loops over the horizontal
     * plane, and updateShape checks the axis first.
     */
    private static net.minecraft.world.level.block.state.properties.BooleanProperty prop(net.minecraft.core.Direction d) {
        return switch (d) {
            case NORTH -> NORTH; case EAST -> EAST; case SOUTH -> SOUTH; default -> WEST;
        };
    }

    @Override
    public BlockState getStateForPlacement(net.minecraft.world.item.context.BlockPlaceContext ctx) {
        BlockState s = defaultBlockState();
        // Sets each side flag when the neighbouring block on that side is this same block.
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            s = s.setValue(prop(d), ctx.getLevel().getBlockState(ctx.getClickedPos().relative(d)).is(this));
        }
        return s;
    }

    /** Updates the side connection when a horizontal neighbour changes. */
    @Override
    protected BlockState updateShape(BlockState s, net.minecraft.core.Direction d, BlockState other,
                                     net.minecraft.world.level.LevelAccessor level, BlockPos pos, BlockPos otherPos) {
        // Vertical neighbour changes leave the state untouched. A horizontal change sets that side
        // to whether the new neighbour is this block, so breaking an adjoining table clears the
        // flag and brings the legs on that side back.
        if (d.getAxis().isHorizontal()) return s.setValue(prop(d), other.is(this));
        return s;
    }

    // Shape per connection mask: bit 1 = north, 2 = east, 4 = south, 8 = west.
    private static final VoxelShape[] SHAPES = new VoxelShape[16];
    static {
        // All sixteen masks are computed once at class load, so getShape only does an array
        // lookup.
        for (int m = 0; m < 16; m++) {
            boolean n = (m & 1) != 0, e = (m & 2) != 0, s = (m & 4) != 0, w = (m & 8) != 0;
            VoxelShape sh = TOP;
            // A corner leg stays only when neither of its two sides is joined. Example: mask 3
            // (north and east joined) keeps just the south-west leg, mask 0 keeps all four, and
            // mask 15 leaves only the top.
            if (!n && !w) sh = net.minecraft.world.phys.shapes.Shapes.or(sh, LEG_NW);
            if (!n && !e) sh = net.minecraft.world.phys.shapes.Shapes.or(sh, LEG_NE);
            if (!s && !w) sh = net.minecraft.world.phys.shapes.Shapes.or(sh, LEG_SW);
            if (!s && !e) sh = net.minecraft.world.phys.shapes.Shapes.or(sh, LEG_SE);
            SHAPES[m] = sh;
        }
    }

    @Override
    protected VoxelShape getShape(BlockState s, net.minecraft.world.level.BlockGetter l, BlockPos p,
                                  net.minecraft.world.phys.shapes.CollisionContext c) {
        // Uses the same bit layout as the static table, so the index is always within 0..15.
        int m = (s.getValue(NORTH) ? 1 : 0) | (s.getValue(EAST) ? 2 : 0)
                | (s.getValue(SOUTH) ? 4 : 0) | (s.getValue(WEST) ? 8 : 0);
        return SHAPES[m];
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The block entity type is fetched through FoxBlocks.SHIP_MAP_TABLE_BE each time an entity
        // is created.
        return new ShipMapTableBlockEntity(pos, state);
    }

    public static class ShipMapTableBlockEntity extends BlockEntity {
        public ShipMapTableBlockEntity(BlockPos pos, BlockState state) {
            super(FoxBlocks.SHIP_MAP_TABLE_BE.get(), pos, state);
        }
    }
}
