/*
 * A wild plant block tied to one CropKind that may stand on dirt, sand, terracotta, snow blocks or
 * farmland, with a fixed small outline. Hemp, jute and cotton herbs drop seeds from FarmingData;
 * every other herb drops itself.
 */
package com.dornetor.mod.farming;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class WildHerbBlock extends BushBlock {

    /**
     * The codec carries only block properties, so decoding always yields a ROSEHEART herb.
     */
    public static final MapCodec<WildHerbBlock> CODEC = simpleCodec(p ->
            new WildHerbBlock(CropKind.ROSEHEART, p));

    /**
     * In pixels: 3..13 across both sides and 12 tall, a 10 by 10 base centred in the block.
     */
    private static final VoxelShape SHAPE = Block.box(3.0D, 0.0D, 3.0D, 13.0D, 12.0D, 13.0D);

    private final CropKind kind;

    public WildHerbBlock(CropKind kind, BlockBehaviour.Properties properties) {
        super(properties);
        this.kind = kind;
    }

    public CropKind kind() {
        return kind;
    }

    @Override
    protected MapCodec<? extends BushBlock> codec() {
        return CODEC;
    }

    /**
     * The instanceof test accepts any FarmBlock subclass as well as the plain farmland block.
     */
    public static boolean soil(BlockState state) {
        return state.is(BlockTags.DIRT)
                || state.is(BlockTags.SAND)
                || state.is(BlockTags.TERRACOTTA)
                || state.is(Blocks.SNOW_BLOCK)
                || state.getBlock() instanceof FarmBlock;
    }

    @Override
    protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) {
        return soil(state);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // Drops come from code alone, so no loot table or tool enchantment changes them.
        if (kind == CropKind.HEMP || kind == CropKind.JUTE || kind == CropKind.COTTON) {
            // nextInt(2) is 0 or 1, giving 1 or 2 seeds.
            int n = 1 + params.getLevel().random.nextInt(2);
            return List.of(FarmingData.seeds(kind, 1, n));
        }
        return List.of(new ItemStack(this));
    }
}
