/*
 * A district banner: a cloth hanging from its block, one normal and one XXL block per district.
 * The block itself draws nothing; its block entity BE carries the QuartierBannerRenderer, which
 * reads the district and the size from the registry id and turns the cloth to FACING. The banner
 * has no collision; its outline follows the cloth, five blocks down for the XXL one (scale).
 */
package com.dornetor.mod.block;

import com.dornetor.mod.FoxBlocks;
import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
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
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Bannière de quartier : une toile par quartier, normale ou XXL (échelle 5 / 1,3).
 */
public class QuartierBannerBlock extends BaseEntityBlock {

    /** Les quartiers, dans l'ordre des bannières (id banniere_&lt;quartier&gt;). */
    public static final List<String> QUARTIERS = List.of("nord", "sud", "est", "ouest");

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    private final String quartier;
    /** 1 pour la bannière normale ; la XXL est plus haute d'autant. */
    private final float scale;
    private MapCodec<QuartierBannerBlock> codec;

    public QuartierBannerBlock(BlockBehaviour.Properties properties, String quartier) {
        this(properties, quartier, 1.0F);
    }

    public QuartierBannerBlock(BlockBehaviour.Properties properties, String quartier, float scale) {
        super(properties);
        this.quartier = quartier;
        this.scale = scale;
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.SOUTH));
    }

    public String quartier() { return quartier; }
    public float scale() { return scale; }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        if (codec == null) codec = simpleCodec(p -> new QuartierBannerBlock(p, quartier, scale));
        return codec;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(FACING); }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // La toile fait face au joueur qui la pose.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rot) { return state.setValue(FACING, rot.rotate(state.getValue(FACING))); }

    /** La toile est dessinée par le rendu du bloc-entité. */
    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.ENTITYBLOCK_ANIMATED; }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // The normal cloth is 1.3 blocks tall and half as wide, hanging from the top of the
        // block; only the part inside the block is outlined, the XXL cloth is wider.
        double half = 16 * 1.3 * scale / 4;
        double a = Math.max(0, 8 - half), b = Math.min(16, 8 + half);
        return state.getValue(FACING).getAxis() == Direction.Axis.Z
                ? Block.box(a, 0, 7, b, 16, 9)
                : Block.box(7, 0, a, 9, 16, b);
    }

    @Override @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new BE(pos, state); }

    /** BE vide : porte le rendu de la toile. */
    public static class BE extends BlockEntity {
        public BE(BlockPos pos, BlockState state) { super(FoxBlocks.QUARTIER_BANNER_BE.get(), pos, state); }
    }
}
