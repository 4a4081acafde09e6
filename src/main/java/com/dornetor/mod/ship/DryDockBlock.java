/*
 * The dry dock control block. It faces the way the placing player looks, so its front (the side
 * DryDockBlockEntity.front() reads) is toward the player, and it holds the DryDockBlockEntity that
 * runs the gate and basin. Only server levels tick that entity. A click opens or closes the
 * holographic panel through DryDockPanel.use, which then starts or reverses the drain.
 */
package com.dornetor.mod.ship;

import com.dornetor.mod.FoxBlocks;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

/**
 * CALE SÈCHE — le poste de commande du bassin.
 *   - clic droit → ouvrir / fermer le panneau (assécher, changer les bois, remettre à l'eau)
 */
public class DryDockBlock extends HorizontalDirectionalBlock implements EntityBlock {

    public static final MapCodec<DryDockBlock> CODEC = simpleCodec(DryDockBlock::new);

    public DryDockBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Same as the wet dock: FACING is the look direction, so the front faces the player.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DryDockBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Server only: the gate, the water and the ship move there, and clients see the result.
        return !level.isClientSide && type == FoxBlocks.DRY_DOCK_BE.get()
                ? (l, p, s, be) -> DryDockBlockEntity.serverTick(l, p, s, (DryDockBlockEntity) be) : null;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide && player instanceof ServerPlayer sp
                && level.getBlockEntity(pos) instanceof DryDockBlockEntity be) DryDockPanel.use(be, sp);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
