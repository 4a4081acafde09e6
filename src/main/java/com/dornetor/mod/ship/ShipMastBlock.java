package com.dornetor.mod.ship;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Mast block in three sizes; the size sets the shape's half-width and the sail
 *  dimensions (SMALL 5x3, MEDIUM 7x5, LARGE 9x7). */
public class ShipMastBlock extends Block implements EntityBlock {

    public enum Size {
        SMALL(2, 5, 3),
        MEDIUM(4, 7, 5),
        LARGE(6, 9, 7);

        public final int half, sailW, sailH;
        Size(int half, int sailW, int sailH) { this.half = half; this.sailW = sailW; this.sailH = sailH; }
    }

    public final Size size;
    private final VoxelShape shape;

    public ShipMastBlock(BlockBehaviour.Properties props, Size size) {
        super(props);
        this.size = size;
        this.shape = Block.box(8 - size.half, 0, 8 - size.half, 8 + size.half, 16, 8 + size.half);
    }

    /** True if the state is a mast block of any size. */
    public static boolean is(BlockState s) { return s != null && s.getBlock() instanceof ShipMastBlock; }

    @Override protected VoxelShape getShape(BlockState s, BlockGetter l, BlockPos p, CollisionContext c) { return shape; }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new ShipClothBlockEntity(pos, state); }
}
