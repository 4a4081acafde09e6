/*
 * The ship barrel: a small nine-slot storage block. Its block entity Be is a plain container whose
 * own menu is a one-row chest, the same size the launched ShipEntity gives a barrel aboard. A
 * click on a lone barrel opens that menu here; BarrelLinks cancels the click first when several
 * barrels touch and opens them together. Breaking the block drops what it holds. is(state) is the
 * test the dock, the ship entity and BarrelLinks use to recognise a ship barrel.
 */
package com.dornetor.mod.ship;

import com.dornetor.mod.FoxBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Tonneau de navire : 9 cases. Plusieurs tonneaux voisins s'ouvrent ensemble
 * (cf. {@link com.dornetor.mod.inventory.BarrelLinks}).
 */
public class ShipBarrelBlock extends Block implements EntityBlock {

    /** Nombre de cases d'un tonneau de navire (une rangée). */
    public static final int SLOTS = 9;

    public ShipBarrelBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    /** Vrai pour un tonneau de navire, quel que soit son état. */
    public static boolean is(BlockState state) {
        return state != null && state.getBlock() instanceof ShipBarrelBlock;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new Be(pos, state);
    }

    /** Clic droit : ouvre le tonneau seul (les tonneaux liés sont pris avant par BarrelLinks). */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof Be be) player.openMenu(be);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Casse : le contenu tombe au sol. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // dropContentsOnDestroy drops only when the block really changes, not on a state update.
        Containers.dropContentsOnDestroy(state, newState, level, pos);
        super.onRemove(state, level, pos, newState, moved);
    }

    /** Contenu d'un tonneau de navire : 9 cases, menu d'une rangée. */
    public static class Be extends BaseContainerBlockEntity {
        private NonNullList<ItemStack> items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);

        public Be(BlockPos pos, BlockState state) {
            super(FoxBlocks.SHIP_BARREL_BE.get(), pos, state);
        }

        @Override public int getContainerSize() { return SLOTS; }

        @Override protected NonNullList<ItemStack> getItems() { return items; }

        @Override protected void setItems(NonNullList<ItemStack> items) { this.items = items; }

        @Override protected Component getDefaultName() { return Component.literal("Tonneau de navire"); }

        @Override
        protected AbstractContainerMenu createMenu(int id, Inventory inv) {
            return new ChestMenu(MenuType.GENERIC_9x1, id, inv, this, 1);
        }

        @Override
        protected void loadAdditional(CompoundTag tag, HolderLookup.Provider reg) {
            super.loadAdditional(tag, reg);
            items = NonNullList.withSize(getContainerSize(), ItemStack.EMPTY);
            ContainerHelper.loadAllItems(tag, items, reg);
        }

        @Override
        protected void saveAdditional(CompoundTag tag, HolderLookup.Provider reg) {
            super.saveAdditional(tag, reg);
            ContainerHelper.saveAllItems(tag, items, reg);
        }
    }
}
