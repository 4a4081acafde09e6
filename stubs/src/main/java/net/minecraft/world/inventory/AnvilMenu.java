// Stand-in for Minecraft (net.minecraft.world.inventory.AnvilMenu): holds only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class AnvilMenu extends net.minecraft.world.inventory.AbstractContainerMenu {
    private final Container container;

    public AnvilMenu(int containerId, Inventory inventory) { this(containerId, inventory, new SimpleContainer(3)); }

    public AnvilMenu(int containerId, Inventory inventory, Container container) {
        super(MenuType.ANVIL, containerId);
        this.container = container;
        for (int i = 0; i < container.getContainerSize(); i++) addSlot(new Slot(container, i, 8 + (i % 9) * 18, 18 + (i / 9) * 18));
        ChestMenu.addPlayerSlots(this, inventory, 8, 84);
        MenuMixins.stationInit(this);
    }

    private final DataSlot cost = addDataSlot(DataSlot.standalone());
    public int repairItemCountCost;
    private String itemName;

    public int getCost() { return cost.get(); }

    public void setMaximumCost(int value) { cost.set(value); }

    /** The name typed in the box; true when it was taken. */
    public boolean setItemName(String name) {
        // Unlike Minecraft, the name is taken without filtering its characters, and no new result
        // is made from it.
        if (name == null || name.length() > 50 || name.equals(itemName)) return false;
        itemName = name;
        return true;
    }

    @Override public boolean stillValid(Player player) { return container.stillValid(player); }

    @Override public ItemStack quickMoveStack(Player player, int index) { return ChestMenu.quickMove(this, container.getContainerSize(), index); }
}
