/*
 * The loot chest block. It always stands alone (no double chest) and faces the way the code that
 * places it sets ChestBlock.FACING. Its LootChestBlockEntity rolls the contents on a player's
 * first opening: a right click on the server calls openFor, which opens that player's lot (or the
 * shared one). Clients tick the lid animation the GeckoLib renderer reads; the server ticks the
 * particles of epic and legendary chests.
 */
package com.dornetor.mod.loot;

import com.dornetor.mod.FoxBlocks;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Coffre à butin : un coffre simple dont le contenu est roulé à l'ouverture, par joueur
 * (cf. {@link LootChestBlockEntity}).
 */
public class LootChestBlock extends BaseEntityBlock {

    public static final MapCodec<LootChestBlock> CODEC = simpleCodec(LootChestBlock::new);
    /** Même propriété que celle des coffres vanilla : les poseurs écrivent ChestBlock.FACING. */
    public static final DirectionProperty FACING = ChestBlock.FACING;

    /** La boîte d'un coffre simple vanilla. */
    private static final VoxelShape SHAPE = Block.box(1, 0, 1, 15, 14, 15);

    public LootChestBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING); }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rot) { return state.setValue(FACING, rot.rotate(state.getValue(FACING))); }

    /** Dessiné par le rendu GeckoLib du bloc-entité. */
    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.ENTITYBLOCK_ANIMATED; }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) { return SHAPE; }

    @Override @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new LootChestBlockEntity(pos, state); }

    @Override @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Client: lid openness from the viewer count sent by the block event; server: particles.
        return createTickerHelper(type, FoxBlocks.LOOT_CHEST_BE.get(),
                level.isClientSide
                        ? (world, blockPos, blockState, entity) -> ChestBlockEntity.lidAnimateTick(world, blockPos, blockState, entity)
                        : (world, blockPos, blockState, entity) -> entity.serverTick());
    }

    /** Clic droit : ouvre le lot du joueur (roulé à sa première ouverture). */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide && player instanceof ServerPlayer sp
                && level.getBlockEntity(pos) instanceof LootChestBlockEntity be) be.openFor(sp);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
