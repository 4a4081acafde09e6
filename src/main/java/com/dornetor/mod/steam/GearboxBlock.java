/*
 * Defines a network node block with a POWERED flag that it never changes itself;
 * SteamNetwork.update sets the flag while the engine leading its network runs within the node
 * limit. SteamNetwork.connects joins it on all six faces, so it works as a junction where the
 * flood can branch in any direction. The block entity it creates holds no data.
 */
package com.dornetor.mod.steam;

import com.dornetor.mod.FoxBlocks;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Коробка передач: нода паровой сети, соединяется во все стороны.
 * POWERED выставляет SteamNetwork, когда сеть заряжена.
 */
public class GearboxBlock extends BaseEntityBlock {
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    public static final MapCodec<GearboxBlock> CODEC = simpleCodec(GearboxBlock::new);
    /**
     * Inset by one unit on every side of the 16-unit block, giving a 14×14×14 box from 1 to 15.
     */
    private static final VoxelShape SHAPE = Block.box(1, 1, 1, 15, 15, 15);

    public GearboxBlock(Properties p) {
        super(p);
        // Placed unpowered. The flag stays off until an engine's network update switches it on.
        registerDefaultState(stateDefinition.any().setValue(POWERED, false));
    }

    @Override protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) {
        b.add(POWERED);
    }

    @Override protected VoxelShape getShape(BlockState st, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    @Override protected RenderShape getRenderShape(BlockState st) { return RenderShape.MODEL; }

    /**
     * Always creates a block entity. The block entity adds no fields or logic.
     */
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState st) { return new BE(pos, st); }

    /** пустой BE коробки передач */
    public static class BE extends BlockEntity {
        public BE(BlockPos pos, BlockState st) { super(FoxBlocks.GEARBOX_BE.get(), pos, st); }
    }
}
