// Stand-in for Minecraft (net.minecraft.world.inventory.ChestMenu): holds only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends com.dornetor.mod.mixin.StorageMenuMixin {
    private final Container container;
    private final int containerRows;

    /**
     * No size check is made here; Minecraft throws when the container holds fewer than rows times
     * nine slots.
     */
    public ChestMenu(MenuType<?> type, int containerId, Inventory inventory, Container container, int rows) {
        super(type, containerId);
        this.container = container;
        this.containerRows = rows;
        container.startOpen(inventory.player);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < 9; c++) addSlot(new Slot(container, c + r * 9, 8 + c * 18, 18 + r * 18));
        }
        addPlayerSlots(this, inventory, 8, 18 + rows * 18 + 13);
        MenuMixins.storageInit(this);
    }

    static void addPlayerSlots(AbstractContainerMenu menu, Inventory inventory, int x, int y) {
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 9; c++) menu.addSlot(new Slot(inventory, c + r * 9 + 9, x + c * 18, y + r * 18));
        }
        for (int c = 0; c < 9; c++) menu.addSlot(new Slot(inventory, c, x + c * 18, y + 58));
    }

    public static ChestMenu oneRow(int id, Inventory inventory) { return new ChestMenu(MenuType.GENERIC_9x1, id, inventory, new SimpleContainer(9), 1); }

    public static ChestMenu twoRows(int id, Inventory inventory) { return new ChestMenu(MenuType.GENERIC_9x2, id, inventory, new SimpleContainer(18), 2); }

    public static ChestMenu threeRows(int id, Inventory inventory) { return new ChestMenu(MenuType.GENERIC_9x3, id, inventory, new SimpleContainer(27), 3); }

    public static ChestMenu fourRows(int id, Inventory inventory) { return new ChestMenu(MenuType.GENERIC_9x4, id, inventory, new SimpleContainer(36), 4); }

    public static ChestMenu fiveRows(int id, Inventory inventory) { return new ChestMenu(MenuType.GENERIC_9x5, id, inventory, new SimpleContainer(45), 5); }

    public static ChestMenu sixRows(int id, Inventory inventory) { return new ChestMenu(MenuType.GENERIC_9x6, id, inventory, new SimpleContainer(54), 6); }

    public static ChestMenu threeRows(int id, Inventory inventory, Container container) { return new ChestMenu(MenuType.GENERIC_9x3, id, inventory, container, 3); }

    public static ChestMenu sixRows(int id, Inventory inventory, Container container) { return new ChestMenu(MenuType.GENERIC_9x6, id, inventory, container, 6); }

    @Override public boolean stillValid(Player player) { return container.stillValid(player); }

    @Override public ItemStack quickMoveStack(Player player, int index) {
        ItemStack mixin = MenuMixins.storageQuickMove(this, player, index);
        return mixin != null ? mixin : quickMove(this, containerRows * 9, index);
    }

    /** Shift-click between the first own slots of a menu and the player slots after them. */
    static ItemStack quickMove(AbstractContainerMenu menu, int own, int index) {
        Slot slot = menu.slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        if (index < own) {
            if (!menu.moveItemStackTo(stack, own, menu.slots.size(), true)) return ItemStack.EMPTY;
        } else if (!menu.moveItemStackTo(stack, 0, own, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return before;
    }

    @Override public void removed(Player player) {
        super.removed(player);
        container.stopOpen(player);
    }

    public Container getContainer() { return container; }

    public int getRowCount() { return containerRows; }
}
