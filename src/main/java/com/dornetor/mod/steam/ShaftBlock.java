/*
 * Defines a shaft oriented by the pillar AXIS, which SteamNetwork.connects joins only on the two
 * faces along that axis. The shaft also carries a POWERED flag that the network sets. The class
 * adds POWERED to the base class's state definition and creates a block entity with no data.
 */
package com.dornetor.mod.steam;

import com.dornetor.mod.FoxBlocks;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Вал: проводит паровую сеть вдоль своей оси (AXIS, как бревно).
 * POWERED выставляет SteamNetwork, когда сеть заряжена.
 */
public class ShaftBlock extends RotatedPillarBlock implements EntityBlock {
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    public static final MapCodec<ShaftBlock> CODEC = simpleCodec(ShaftBlock::new);

    /**
     * Each shape is a 6×6 bar through the block centre (5 to 11) that spans the full 16 units
     * along its own axis.
     */
    private static final VoxelShape X = Block.box(0, 5, 5, 16, 11, 11);
    private static final VoxelShape Y = Block.box(5, 0, 5, 11, 16, 11);
    private static final VoxelShape Z = Block.box(5, 5, 0, 11, 11, 16);

    public ShaftBlock(Properties p) {
        super(p);
        // Defaults to vertical and unpowered. This relies on AXIS already being registered by
        // super.createBlockStateDefinition.
        registerDefaultState(defaultBlockState().setValue(AXIS, Direction.Axis.Y).setValue(POWERED, false));
    }

    @Override public MapCodec<? extends RotatedPillarBlock> codec() { return CODEC; }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        // Calling super keeps AXIS in the state. Without it, the AXIS lookups in getShape, the
        // constructor and SteamNetwork.connects would have no property to read.
        super.createBlockStateDefinition(b);
        b.add(POWERED);
    }

    @Override protected VoxelShape getShape(BlockState st, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return switch (st.getValue(AXIS)) {
            case X -> X;
            case Z -> Z;
            default -> Y;
        };
    }

    /**
     * ENTITYBLOCK_ANIMATED skips the baked model, so only a block entity renderer draws the shaft.
     */
    @Override protected RenderShape getRenderShape(BlockState st) { return RenderShape.ENTITYBLOCK_ANIMATED; }

    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState st) { return new BE(pos, st); }

    private static BlockEntityType<?> type() { return FoxBlocks.SHAFT_BE.get(); }

    /** пустой BE под анимированный рендер вала */
    public static class BE extends BlockEntity {
        public BE(BlockPos pos, BlockState st) { super(FoxBlocks.SHAFT_BE.get(), pos, st); }
    }
}
