// Stand-in for Minecraft (net.minecraft.world.inventory.AbstractFurnaceMenu): holds only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractFurnaceMenu extends net.minecraft.world.inventory.AbstractContainerMenu {
    private final Container container;
    private final ContainerData data;

    protected AbstractFurnaceMenu(MenuType<?> type, int containerId, Inventory inventory, Container container, ContainerData data) {
        super(type, containerId);
        this.container = container;
        this.data = data;
        addSlot(new Slot(container, 0, 56, 17));
        // Takes any item here; Minecraft's fuel slot accepts only fuel and buckets.
        addSlot(new Slot(container, 1, 56, 53));
        addSlot(new Slot(container, 2, 116, 35) {
            @Override public boolean mayPlace(ItemStack stack) { return false; }
        });
        ChestMenu.addPlayerSlots(this, inventory, 8, 84);
        MenuMixins.stationInit(this);
        addDataSlots(data);
    }

    /** Data: 0 burn time left, 1 burn duration, 2 cooking progress, 3 total cooking time. */
    public float getBurnProgress() {
        int progress = data.get(2);
        int total = data.get(3);
        return total != 0 && progress != 0 ? Math.min(1.0f, (float) progress / total) : 0.0f;
    }

    public float getLitProgress() {
        int duration = data.get(1);
        if (duration == 0) duration = 200;
        return Math.min(1.0f, (float) data.get(0) / duration);
    }

    public boolean isLit() { return data.get(0) > 0; }

    @Override public boolean stillValid(Player player) { return container.stillValid(player); }

    /**
     * Shift-click ignores recipes and fuel here; Minecraft routes smeltable items to the input
     * slot and fuel to the fuel slot.
     */
    @Override public ItemStack quickMoveStack(Player player, int index) { return ChestMenu.quickMove(this, 3, index); }
}
