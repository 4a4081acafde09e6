/*
 * Defines the fusion altar block: a horizontally facing, model-rendered block whose contents live
 * in FusionAltarBlockEntity. A click with a seed goes through useItemOn, which checks the seeds
 * already stored and either inserts one copy or plays a refusal sound. An empty-hand click goes
 * through useWithoutItem, which collects a finished result, starts a fusion on two seeds or hands
 * the seeds back. getTicker wires in the block entity's client and server ticks, and breaking the
 * block empties the block entity onto the ground.
 */
package com.dornetor.mod.farming;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.FoxItems;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Autel de fusion : on y pose les graines une par une (clic avec la graine) ; deux graines de
 * même niveau et de même espèce peuvent ensuite être fusionnées d'un clic main vide.
 */
public class FusionAltarBlock extends BaseEntityBlock {

    public static final MapCodec<FusionAltarBlock> CODEC = simpleCodec(FusionAltarBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    /**
     * Boxes are measured in sixteenths of a block: a body inset by half a pixel, a full-width slab
     * from 13 to 14.5 and a smaller top up to 15.9; the same shape also serves as the collision
     * shape by default.
     */
    private static final VoxelShape SHAPE = Shapes.or(
            Block.box(0.5, 0, 0.5, 15.5, 13, 15.5),        // corps, légèrement rentré
            Block.box(0.0, 13, 0.0, 16, 14.5, 16.0),      // plateau
            Block.box(2.6, 14.5, 2.6, 13.4, 15.9, 13.4)); // dessus

    public FusionAltarBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default facing is north; placement overrides it.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING); }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Faces back toward the placing player, so the front points at where the player stands.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rot) { return state.setValue(FACING, rot.rotate(state.getValue(FACING))); }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return SHAPE; }

    @Override @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new FusionAltarBlockEntity(pos, state); }

    @Override @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // createTickerHelper returns a ticker only when the requested type is the altar's
        // registered block entity type, and null otherwise; the side is chosen once per level,
        // with clientTick on client levels and serverTick on server levels.
        return createTickerHelper(type, FoxBlocks.FUSION_ALTAR_BE.get(),
                level.isClientSide
                        ? (world, blockPos, blockState, entity) -> FusionAltarBlockEntity.clientTick(world, blockPos, blockState, entity)
                        : (world, blockPos, blockState, entity) -> FusionAltarBlockEntity.serverTick(world, blockPos, blockState, entity));
    }

    // ─── Interaction ────────────────────────────────────────────────────

    /** Clic avec une graine : pose la première, puis une seconde de MÊME niveau et de même
     *  espèce. Les autres items passent à l'interaction par défaut. */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        if (!FarmingData.isSeed(stack)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // A missing or different block entity fails the click instead of passing it on.
        if (!(level.getBlockEntity(pos) instanceof FusionAltarBlockEntity be)) return ItemInteractionResult.FAIL;
        // While a fusion runs or a result waits, a seed click is not handled here and falls
        // through to default handling, so no third seed can enter.
        if (be.isFusing() || !be.result().isEmpty()) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        int lvl = FarmingData.seedLevel(stack);
        // Refus : autel plein, graine déjà au niveau max, ou niveau/espèce différents de la première.
        boolean refused = be.seedCount() >= 2 || lvl >= FarmingData.MAX_LEVEL
                || be.seedCount() == 1 && (be.seedLevel() != lvl || be.seedKind() != FarmingData.seedKind(stack));
        // The client only reports success; refusal and insertion are decided on the server.
        if (level.isClientSide) return ItemInteractionResult.SUCCESS;
        if (refused) {
            level.playSound(null, pos, SoundEvents.VILLAGER_NO, SoundSource.BLOCKS, 0.6F, 1.2F);
            // A refused seed still consumes the click, so no other interaction runs.
            return ItemInteractionResult.CONSUME;
        }
        // Only a one-item copy is stored; the held stack loses one item outside creative and keeps
        // it in creative.
        be.addSeed(stack.copyWithCount(1));
        if (!player.isCreative()) stack.shrink(1);
        level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_PLACE, SoundSource.BLOCKS, 1F, 1.2F);
        return ItemInteractionResult.CONSUME;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof FusionAltarBlockEntity be)) return InteractionResult.PASS;
        if (level.isClientSide) return InteractionResult.SUCCESS;
        // On the server the order of priority is: a running fusion ignores the click, a finished
        // result is handed out first, then two seeds start a fusion, and otherwise the stored
        // seeds are returned.
        if (be.isFusing()) return InteractionResult.CONSUME; // rien à faire pendant une fusion
        if (!be.result().isEmpty()) {                       // la fusion est là : on la prend
            give(player, be.takeResult());
            level.playSound(null, pos, SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.6F, 1.2F);
            return InteractionResult.CONSUME;
        }
        if (be.seedCount() == 2 && !player.isShiftKeyDown()) { // deux graines → fusion, lancée par le joueur qui clique
            // The clicking player's UUID goes to the block entity along with the start call.
            be.startFusion(player.getUUID());
            level.playSound(null, pos, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 0.8F, 1.4F);
            return InteractionResult.CONSUME;
        }
        // Reached with one seed, or with two while sneaking: everything stored goes back to the
        // player.
        if (be.seedCount() > 0) {                           // sinon (ou en shift) : on rend les graines
            for (ItemStack s : be.takeAll()) give(player, s);
            level.playSound(null, pos, SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.6F, 1.0F);
        }
        return InteractionResult.CONSUME;
    }

    /** Donne l'item au joueur, ou le lâche à ses pieds si l'inventaire est plein. */
    private static void give(Player player, ItemStack stack) {
        if (stack.isEmpty()) return;
        // Whatever the inventory cannot take is dropped at the player's position instead.
        if (!player.getInventory().add(stack)) player.drop(stack, false);
    }

    /** Casse : le contenu tombe au sol, ainsi que l'autel hors créatif. */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Runs only on the server, before the block is removed and while the block entity can
        // still be read; takeAll empties it, so its items drop only once.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof FusionAltarBlockEntity be) {
            for (ItemStack s : be.takeAll()) if (!s.isEmpty()) {
                popResource(level, pos, s);
            }
            // Stored seeds and any result drop even in creative; only the altar item itself is
            // withheld there.
            if (!player.isCreative()) popResource(level, pos, new ItemStack(FoxItems.FUSION_ALTAR.get()));
        }
        return super.playerWillDestroy(level, pos, state, player);
    }
}
