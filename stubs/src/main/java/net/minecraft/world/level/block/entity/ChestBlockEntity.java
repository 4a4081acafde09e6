// Stand-in for Minecraft (net.minecraft.world.level.block.entity.ChestBlockEntity): holds only what this mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends BaseContainerBlockEntity {
    protected NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);
    private int openCount;
    private float openness;
    private float oOpenness;

    protected ChestBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        this(BlockEntityType.CHEST, pos, state);
    }

    protected Component getDefaultName() {
        return Component.translatable("container.chest");
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> items) {
        this.items = items;
    }

    @Override
    protected net.minecraft.world.inventory.AbstractContainerMenu createMenu(int containerId, net.minecraft.world.entity.player.Inventory inventory) {
        return net.minecraft.world.inventory.ChestMenu.threeRows(containerId, inventory, this);
    }

    public void startOpen(Player player) {
        // Counts every player in this stub; the game skips spectators and plays the chest's
        // opening sound.
        openCount++;
    }

    public void stopOpen(Player player) {
        openCount = Math.max(0, openCount - 1);
    }

    public int getOpenCount() {
        return openCount;
    }

    /** Event 1 carries the number of players looking in: the lid opens while there is one. */
    @Override
    public boolean triggerEvent(int id, int param) {
        if (id != 1) return super.triggerEvent(id, param);
        openCount = param;
        return true;
    }

    /** Moves the lid a tenth of the way each tick, open while someone looks in. */
    public static void lidAnimateTick(net.minecraft.world.level.Level level, BlockPos pos, BlockState state, ChestBlockEntity be) {
        be.oOpenness = be.openness;
        be.openness = be.openCount > 0 ? Math.min(1.0F, be.openness + 0.1F) : Math.max(0.0F, be.openness - 0.1F);
    }

    public float getOpenNess(float partialTick) {
        return oOpenness + (openness - oOpenness) * partialTick;
    }

    public int getContainerSize() {
        return items.size();
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // No loot table is read here, so a chest saved with one loads empty; the game keeps the
        // table until the chest is first opened.
        clearContent();
        ContainerHelper.loadAllItems(tag, items, registries);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, items, registries);
    }
}
