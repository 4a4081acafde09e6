/*
 * The player shop sign: a horizontally facing block that holds a PlayerShopBlockEntity with the
 * owner and the items on show. It cannot be broken (FoxBlocks preset, PlayerShopProtection) and is
 * placed and removed only by SurvieShops and PlayerShopPlacer. A click on the server is handed to
 * ServerBridge.forwardPlayerShopInteract, whose listener (SurvieShops.click) opens the seller's
 * screen for the visitor.
 */
package com.dornetor.mod.block;

import com.dornetor.mod.bridge.ServerBridge;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Pancarte de boutique joueur : tournée vers le joueur qui l'a posée, elle garde son
 * propriétaire et sa vitrine dans {@link PlayerShopBlockEntity}. Clic droit = ouvrir la boutique.
 */
public class PlayerShopBlock extends BaseEntityBlock {

    public static final MapCodec<PlayerShopBlock> CODEC = simpleCodec(PlayerShopBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    public PlayerShopBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING); }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Face au joueur qui pose, comme PlayerShopPlacer le fait depuis le yaw.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rot) { return state.setValue(FACING, rot.rotate(state.getValue(FACING))); }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Override @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new PlayerShopBlockEntity(pos, state); }

    /** Clic (main vide ou non) : le serveur transmet au listener des boutiques. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide) return InteractionResult.SUCCESS;
        // SurvieShops decides what the click does: open the seller's items, tell the owner, or
        // clear a sign that no longer has a shop.
        ServerBridge.forwardPlayerShopInteract(player.getUUID(), pos.getX(), pos.getY(), pos.getZ());
        return InteractionResult.CONSUME;
    }
}
