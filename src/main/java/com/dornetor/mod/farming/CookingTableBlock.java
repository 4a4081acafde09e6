/*
 * Defines the cooking and alchemy stations: a piece of furniture two blocks wide, the worktop on
 * the main block (which holds the CookingTableBlockEntity) and the hearth with its pot on the
 * neighbouring block, on the side potSide gives. Placement needs room for both halves and turns
 * the front toward the player; setPlacedBy then adds the pot half. A right click on either half
 * opens the CookingMenu of the main block. Breaking either half removes the other, drops what the
 * table holds and, outside creative, one station item. The Station passed in decides the recipes.
 */
package com.dornetor.mod.farming;

import com.dornetor.mod.FoxBlocks;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Table de cuisine / établi d'alchimie : un meuble sur deux blocs, le plan de travail (bloc
 * principal, porteur de la BE) d'un côté, l'âtre et son chaudron (POT) de l'autre.
 */
public class CookingTableBlock extends BaseEntityBlock {

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /** Vrai pour la moitié « âtre » (le chaudron), sans BE. */
    public static final BooleanProperty POT = BooleanProperty.create("pot");

    private final Station station;
    /** Construit à la demande : simpleCodec doit capturer la station. */
    private MapCodec<CookingTableBlock> codec;

    public CookingTableBlock(BlockBehaviour.Properties properties, Station station) {
        super(properties);
        this.station = station;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(POT, false));
    }

    /** COOKING ou ALCHEMY. */
    public Station station() { return station; }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        if (codec == null) codec = simpleCodec(p -> new CookingTableBlock(p, station));
        return codec;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING, POT); }

    /** Côté du chaudron vu depuis le bloc principal : à gauche de la façade (NORTH → WEST). */
    public static Direction potSide(BlockState state) {
        // The renderer draws the pot at x -0.5 of the north-facing model, then turns the model by
        // FACING; that lands on the counter-clockwise neighbour for every facing.
        return state.getValue(FACING).getCounterClockWise();
    }

    /** Position du bloc principal (porteur de la BE), quelle que soit la moitié visée. */
    public static BlockPos mainPos(BlockState state, BlockPos pos) {
        return state.getValue(POT) ? pos.relative(potSide(state).getOpposite()) : pos;
    }

    @Override @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // La façade regarde le joueur ; il faut de la place pour l'âtre.
        Direction facing = ctx.getHorizontalDirection().getOpposite();
        BlockState state = defaultBlockState().setValue(FACING, facing);
        BlockPos pot = ctx.getClickedPos().relative(potSide(state));
        if (!ctx.getLevel().getBlockState(pot).canBeReplaced(ctx) || !ctx.getLevel().getWorldBorder().isWithinBounds(pot))
            return null;
        return state;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!level.isClientSide)
            level.setBlock(pos.relative(potSide(state)), state.setValue(POT, true), Block.UPDATE_ALL);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rot) { return state.setValue(FACING, rot.rotate(state.getValue(FACING))); }

    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Override @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the main half carries the table's contents.
        return state.getValue(POT) ? null : new CookingTableBlockEntity(pos, state);
    }

    @Override @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return createTickerHelper(type, FoxBlocks.COOKING_TABLE_BE.get(),
                level.isClientSide
                        ? (world, blockPos, blockState, entity) -> CookingTableBlockEntity.clientTick(world, blockPos, blockState, entity)
                        : (world, blockPos, blockState, entity) -> CookingTableBlockEntity.serverTick(world, blockPos, blockState, entity));
    }

    /** Clic droit sur l'une ou l'autre moitié : ouvre le menu du poste. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        BlockPos main = mainPos(state, pos);
        if (!level.isClientSide && player instanceof ServerPlayer sp
                && level.getBlockEntity(main) instanceof CookingTableBlockEntity) {
            // The main position goes into the open packet so the client menu finds the same table.
            sp.openMenu(new SimpleMenuProvider((id, inv, p) -> new CookingMenu(id, inv, main),
                    Component.literal(station.title)), buf -> buf.writeBlockPos(main));
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Casse hors créatif : l'objet du poste tombe au bloc principal (pas de table de butin). */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide && !player.isCreative()) popResource(level, mainPos(state, pos), new ItemStack(this));
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // A state change of the same block (rotation, placement of the pot half) keeps the table.
        if (!newState.is(this)) {
            BlockPos main = mainPos(state, pos);
            // Le contenu (panier, sortie, portoir, plats en attente) tombe au sol.
            if (!state.getValue(POT) && level.getBlockEntity(pos) instanceof CookingTableBlockEntity be)
                for (ItemStack s : be.takeAll()) if (!s.isEmpty()) popResource(level, pos, s);
            // L'autre moitié part avec, sans rien lâcher.
            BlockPos other = state.getValue(POT) ? main : pos.relative(potSide(state));
            BlockState os = level.getBlockState(other);
            if (os.is(this) && mainPos(os, other).equals(main))
                level.setBlock(other, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL | Block.UPDATE_SUPPRESS_DROPS);
        }
        super.onRemove(state, level, pos, newState, moved);
    }
}
