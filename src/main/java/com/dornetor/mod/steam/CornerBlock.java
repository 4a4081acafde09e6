/*
 * Defines the shaft corner: a network node that joins exactly two perpendicular faces, FACE_A and
 * FACE_B, so the torque turns through a right angle. Placement points FACE_A at the block it was
 * placed against and FACE_B along the player's next nearest look direction on another axis.
 * POWERED is never changed here; SteamNetwork.update sets it while the network runs. The block
 * entity holds no data and only carries the two spinning gears drawn by SteamRenderers.Corner.
 */
package com.dornetor.mod.steam;

import com.dornetor.mod.FoxBlocks;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Угловой отводчик: нода паровой сети, соединяется только гранями FACE_A и FACE_B
 * (под прямым углом). POWERED выставляет SteamNetwork, когда сеть заряжена.
 */
public class CornerBlock extends BaseEntityBlock {
    public static final DirectionProperty FACE_A = DirectionProperty.create("face_a");
    public static final DirectionProperty FACE_B = DirectionProperty.create("face_b");
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    public static final MapCodec<CornerBlock> CODEC = simpleCodec(CornerBlock::new);
    /**
     * The same 14×14×14 housing as the gearbox; the gears are drawn by the renderer on top.
     */
    private static final VoxelShape SHAPE = Block.box(1, 1, 1, 15, 15, 15);

    public CornerBlock(Properties p) {
        super(p);
        // по умолчанию: север → восток, без заряда
        registerDefaultState(stateDefinition.any().setValue(FACE_A, Direction.NORTH)
                .setValue(FACE_B, Direction.EAST).setValue(POWERED, false));
    }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(FACE_A, FACE_B, POWERED);
    }

    /** FACE_A — к блоку, к которому ставим; FACE_B — ближайшее направление взгляда по другой оси. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        Direction a = ctx.getClickedFace().getOpposite();
        Direction b = null;
        for (Direction d : ctx.getNearestLookingDirections()) {
            // Skips both A and its opposite, so the two faces always make a right angle.
            if (d.getAxis() != a.getAxis()) { b = d; break; }
        }
        if (b == null) b = a.getAxis() == Direction.Axis.Y ? Direction.NORTH : Direction.UP;
        return defaultBlockState().setValue(FACE_A, a).setValue(FACE_B, b);
    }

    @Override
    protected BlockState rotate(BlockState st, Rotation rot) {
        // UP and DOWN stay as they are under a horizontal rotation.
        return st.setValue(FACE_A, rot.rotate(st.getValue(FACE_A))).setValue(FACE_B, rot.rotate(st.getValue(FACE_B)));
    }

    @Override protected VoxelShape getShape(BlockState st, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    @Override protected RenderShape getRenderShape(BlockState st) { return RenderShape.MODEL; }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState st) { return new BE(pos, st); }

    /** пустой BE под шестерни угла */
    public static class BE extends BlockEntity {
        public BE(BlockPos pos, BlockState st) { super(FoxBlocks.CORNER_BE.get(), pos, st); }
    }
}
