/*
 * Implements a cannon as one facing block with a TIER property from 1 to 3, paired with three
 * items. TierItem stamps its tier into the placed state, the tierOf overloads read a tier back
 * from an item or a state, and item builds a stack for a tier. getDrops combines these so that a
 * broken tier 2 or 3 cannon returns its own item.
 */
package com.dornetor.mod.ship;

import com.dornetor.mod.FoxItems;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Canons : un seul modèle de bloc, 3 items qui portent chacun un tier (état, drop). */
public class ShipCannonBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final MapCodec<ShipCannonBlock> CODEC = simpleCodec(ShipCannonBlock::new);
    public static final IntegerProperty TIER = IntegerProperty.create("tier", 1, 3);

    /** BlockItem portant un tier : pose le même bloc que les autres items. */
    public static class TierItem extends BlockItem {
        private final int tier;
        public TierItem(Block block, Properties props, int tier) { super(block, props); this.tier = tier; }
        @Override public String getDescriptionId() { return "item.foxdeathmod.ship_cannon_t" + tier; }
        /**
         * The block's own placement sets TIER to 1, and this override replaces it with the item's
         * tier. A null state, meaning placement was refused, is passed through unchanged.
         */
        @Override protected BlockState getPlacementState(BlockPlaceContext ctx) {
            BlockState s = super.getPlacementState(ctx);
            return s == null ? null : s.setValue(TIER, tier);
        }
    }

    /**
     * Maps each of the three cannon items to its tier; a null, empty or any other stack gives 0.
     */
    public static int tierOf(ItemStack s) {
        if (s == null || s.isEmpty()) return 0;
        if (s.is(FoxItems.SHIP_CANNON.get())) return 1;
        if (s.is(FoxItems.SHIP_CANNON_T2.get())) return 2;
        if (s.is(FoxItems.SHIP_CANNON_T3.get())) return 3;
        return 0;
    }

    public static int tierOf(BlockState s) {
        return s != null && s.getBlock() instanceof ShipCannonBlock && s.hasProperty(TIER) ? s.getValue(TIER) : 0;
    }

    public static ItemStack item(int tier, int n) {
        // Tiers above 3 give the third item, and anything below 2, including 0, gives the base
        // item.
        Item it = tier >= 3 ? FoxItems.SHIP_CANNON_T3.get()
                : tier == 2 ? FoxItems.SHIP_CANNON_T2.get()
                : FoxItems.SHIP_CANNON.get();
        return new ItemStack(it, n);
    }

    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        List<ItemStack> drops = super.getDrops(state, params);
        int t = tierOf(state);
        // For tier 2 or 3, each base-cannon stack is replaced by the tiered item at the same
        // count, so one base item from a tier 3 cannon becomes one tier 3 item.
        if (t <= 1) return drops;
        List<ItemStack> out = new ArrayList<>(drops.size());
        for (ItemStack s : drops) out.add(s.is(FoxItems.SHIP_CANNON.get()) ? item(t, s.getCount()) : s);
        return out;
    }

    /**
     * In pixels this box spans 1 to 15 across X, 0 to 10 in height and the full depth on Z; the
     * same box is used for every facing.
     */
    private static final VoxelShape SHAPE = Block.box(1, 0, 0, 15, 10, 16);

    public ShipCannonBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(TIER, 1));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, TIER);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // TIER stays at 1 here; TierItem raises it when the block is placed from a tier 2 or 3
        // item.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection());
    }

    @Override
    protected VoxelShape getShape(BlockState s, BlockGetter level, BlockPos pos, CollisionContext ctx) { return SHAPE; }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new ShipClothBlockEntity(pos, state); }
}
