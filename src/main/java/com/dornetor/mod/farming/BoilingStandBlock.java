/*
 * Defines the boiling stand: a three-armed burner whose contents live in BoilingStandBlockEntity.
 * A click with a raw alchemy mix hangs one flask on the arm nearest the aimed point (or the first
 * free one). An empty-hand click takes a finished flask back; sneaking with an empty hand unhooks
 * one still boiling. getTicker wires in the block entity's client and server ticks, and breaking
 * the stand drops its flasks, plus the stand itself outside creative since it has no loot table.
 */
package com.dornetor.mod.farming;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.potion.ElvaniaPotionItem;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Support d'ébullition : on accroche un mélange brut sur une branche, il bout, puis on reprend
 * la potion filtrée d'un clic main vide.
 */
public class BoilingStandBlock extends BaseEntityBlock {

    public static final MapCodec<BoilingStandBlock> CODEC = simpleCodec(BoilingStandBlock::new);

    /** Foyer et bras, jusqu'au haut des anneaux (13 px). */
    private static final VoxelShape SHAPE = Block.box(2, 0, 2, 14, 13, 14);

    public BoilingStandBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() { return CODEC; }

    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) { return SHAPE; }

    @Override @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new BoilingStandBlockEntity(pos, state); }

    @Override @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return createTickerHelper(type, FoxBlocks.BOILING_STAND_BE.get(),
                level.isClientSide
                        ? (world, blockPos, blockState, entity) -> BoilingStandBlockEntity.clientTick(world, blockPos, blockState, entity)
                        : (world, blockPos, blockState, entity) -> BoilingStandBlockEntity.serverTick(world, blockPos, blockState, entity));
    }

    // ─── Interaction ────────────────────────────────────────────────────

    /** Clic avec un mélange brut : il est accroché sur la branche visée (ou la première libre). */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        if (!ElvaniaPotionItem.isRaw(stack)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        if (!(level.getBlockEntity(pos) instanceof BoilingStandBlockEntity be)) return ItemInteractionResult.FAIL;
        if (level.isClientSide) return ItemInteractionResult.SUCCESS;
        // Only one flask is hung; the held stack loses one outside creative.
        if (!be.insert(stack.copyWithCount(1), be.nearestSlot(hit.getLocation()))) {
            level.playSound(null, pos, SoundEvents.VILLAGER_NO, SoundSource.BLOCKS, 0.6F, 1.2F);
            return ItemInteractionResult.CONSUME;
        }
        if (!player.isCreative()) stack.shrink(1);
        level.playSound(null, pos, SoundEvents.BOTTLE_FILL, SoundSource.BLOCKS, 0.8F, 1.0F);
        return ItemInteractionResult.CONSUME;
    }

    /** Main vide : reprendre une potion prête ; accroupi : décrocher une fiole encore en ébullition. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof BoilingStandBlockEntity be)) return InteractionResult.PASS;
        if (level.isClientSide) return InteractionResult.SUCCESS;
        int arm = be.nearestSlot(hit.getLocation());
        ItemStack taken = player.isShiftKeyDown() ? be.takeBoiling(arm) : be.takeDone(arm);
        if (!taken.isEmpty()) {
            give(player, taken);
            level.playSound(null, pos, SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.6F, 1.2F);
        }
        return InteractionResult.CONSUME;
    }

    /** Donne l'item au joueur, ou le lâche à ses pieds si l'inventaire est plein. */
    private static void give(Player player, ItemStack stack) {
        if (!player.getInventory().add(stack)) player.drop(stack, false);
    }

    /** Casse : les fioles tombent au sol, ainsi que le support hors créatif. */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof BoilingStandBlockEntity be) {
            for (ItemStack s : be.takeAll()) popResource(level, pos, s);
            if (!player.isCreative()) popResource(level, pos, new ItemStack(this));
        }
        return super.playerWillDestroy(level, pos, state, player);
    }
}
