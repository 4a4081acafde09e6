// Stand-in for Minecraft (net.minecraft.world.inventory.InventoryMenu): holds only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends net.minecraft.world.inventory.AbstractContainerMenu {
    public static final ResourceLocation BLOCK_ATLAS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");

    public final boolean active;
    private final Player owner;

    /** Slots: 0 result, 1-4 crafting grid, 5-8 armor (head first), 9-35 main, 36-44 hotbar, 45 offhand. */
    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.active = active;
        this.owner = owner;
        SimpleContainer result = new SimpleContainer(1);
        SimpleContainer craft = new SimpleContainer(4);
        addSlot(new Slot(result, 0, 154, 28) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
        });
        for (int i = 0; i < 4; i++) addSlot(new Slot(craft, i, 98 + (i % 2) * 18, 18 + (i / 2) * 18));
        for (int k = 0; k < 4; k++) {
            int armorIndex = 39 - k;
            // Armor slots here take any single item; Minecraft accepts only items that can be
            // equipped in that slot.
            addSlot(new Slot(inventory, armorIndex, 8, 8 + k * 18) {
                @Override public int getMaxStackSize() { return 1; }
            });
        }
        ChestMenu.addPlayerSlots(this, inventory, 8, 84);
        addSlot(new Slot(inventory, 40, 77, 62));
    }

    public Player getOwner() { return owner; }

    @Override public boolean stillValid(Player player) { return true; }

    /**
     * Shift-click never fills armor or offhand slots here, unlike Minecraft, which equips armor
     * and shields from the main inventory.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        boolean moved = index >= 9 && index < 36 ? moveItemStackTo(stack, 36, 45, false)
                : index >= 36 && index < 45 ? moveItemStackTo(stack, 9, 36, false)
                : moveItemStackTo(stack, 9, 45, false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return before;
    }
}
