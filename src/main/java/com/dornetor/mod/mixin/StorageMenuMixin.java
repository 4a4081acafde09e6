/*
 * Adds the StorageExtras slots to chest, shulker box, hopper and dispenser menus after their
 * constructors run. It also replaces shift-click for the container's own slots. The slot layout
 * relied on is container slots, then 27 main-inventory slots, then 9 hotbar slots, then 76 extras.
 * Shift-clicks from any other slot go through vanilla's logic.
 */
package com.dornetor.mod.mixin;

import com.dornetor.mod.inventory.StorageExtras;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.DispenserMenu;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Storage menus (chests, hoppers, dispensers and shulker boxes) gain our extra
 * slots appended after all vanilla slots, so the vanilla slot indices are
 * untouched, and shift-clicks from the container reach those extra slots.
 */
@Mixin({ChestMenu.class, ShulkerBoxMenu.class, HopperMenu.class, DispenserMenu.class})
public abstract class StorageMenuMixin extends AbstractContainerMenu {

    // True only after extras have been added; shift-click handling relies on it to know the 76
    // extra slots exist.
    @Unique private boolean dornetor$extras;

    protected StorageMenuMixin(MenuType<?> type, int id) {
        super(type, id);
    }

    // All constructors are targeted; the flag stops chained constructors from adding slots twice.
    @Inject(method = "<init>*", at = @At("TAIL"))
    private void dornetor$addExtras(CallbackInfo ci) {
        if (this.dornetor$extras) return;
        Inventory inv = null;
        for (Slot s : this.slots) {
            if (s.container instanceof Inventory i) { inv = i; break; }
        }
        if (inv == null) return;
        this.dornetor$extras = true;
        // Extending AbstractContainerMenu gives direct access to the protected addSlot.
        StorageExtras.add(inv.player, this::addSlot);
    }

    /**
     * Shift-click from the container's own slots: into the player's inventory,
     * the extra slots, then the hotbar. Always returns EMPTY once handled.
     */
    @Inject(method = "quickMoveStack", at = @At("HEAD"), cancellable = true)
    private void dornetor$quickMove(Player player, int index, CallbackInfoReturnable<ItemStack> cir) {
        // Without extras, the index arithmetic below would be wrong, so vanilla handles the click.
        if (!this.dornetor$extras) return;
        // The number of container slots. For a 27-slot chest: 27 + 36 + 76 = 139 slots, and 139 -
        // 36 - 76 = 27.
        int c = this.slots.size() - 36 - 76;
        if (index < 0 || index >= c) return; // other slots keep vanilla's logic

        Slot from = this.slots.get(index);
        // An empty source is reported as handled, and vanilla's handler is skipped.
        if (!from.hasItem()) { cir.setReturnValue(ItemStack.EMPTY); return; }
        ItemStack stack = from.getItem();
        // Unchanged copy, used to detect whether anything moved and to pass to onTake.
        ItemStack before = stack.copy();

        // Targets, in order: main inventory, 13 extras, then 48 extras after skipping 2, then the
        // hotbar. The 2 skipped slots and the last 13 extras are never filled by shift-click.
        int ext = c + 36;                 // first of our extra slots
        int bagEq = ext + 13;
        int bagExt = bagEq + 2;
        int end = bagExt + 48;
        int[][] ranges = {{c, c + 27}, {ext, bagEq}, {bagExt, end}, {c + 27, c + 36}};
        // Merge first, then fill empties.
        for (int[] r : ranges) {
            // The first pass only tops up stacks of the same item and components. All ranges are
            // merged before any empty slot is used.
            for (int i = r[0]; i < r[1] && !stack.isEmpty(); i++) {
                Slot to = this.slots.get(i);
                ItemStack there = to.getItem();
                if (!there.isEmpty() && ItemStack.isSameItemSameComponents(there, stack)) {
                    // The room is bounded by both the slot's limit and the item's. For example, 40
                    // cobblestone onto a slot holding 60 moves min(40, 64 - 60) = 4.
                    int max = Math.min(to.getMaxStackSize(there), there.getMaxStackSize());
                    int move = Math.min(stack.getCount(), max - there.getCount());
                    if (move > 0) { there.grow(move); stack.shrink(move); to.setChanged(); }
                }
            }
        }
        for (int[] r : ranges) {
            // The second pass fills empty slots that accept the item. Each takes at most its own
            // per-item limit, split off the source stack.
            for (int i = r[0]; i < r[1] && !stack.isEmpty(); i++) {
                Slot to = this.slots.get(i);
                if (!to.hasItem() && to.mayPlace(stack)) {
                    to.setByPlayer(stack.split(Math.min(stack.getCount(), to.getMaxStackSize(stack))));
                    to.setChanged();
                }
            }
        }

        // When nothing moved, the source slot is left untouched.
        if (stack.getCount() == before.getCount()) { cir.setReturnValue(ItemStack.EMPTY); return; }
        // The slot's stack was reduced in place, so a partial move only needs setChanged, while an
        // emptied slot is set to EMPTY.
        if (stack.isEmpty()) from.setByPlayer(ItemStack.EMPTY); else from.setChanged();
        from.onTake(player, before);
        // EMPTY is returned even after a partial move, so the caller does not repeat the move.
        cir.setReturnValue(ItemStack.EMPTY);
    }
}
