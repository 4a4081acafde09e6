// Stand-in for Minecraft (net.minecraft.world.inventory.BrewingStandMenu): holds only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class BrewingStandMenu extends net.minecraft.world.inventory.AbstractContainerMenu {
    private final Container container;

    public BrewingStandMenu(int containerId, Inventory inventory) { this(containerId, inventory, new SimpleContainer(5)); }

    public BrewingStandMenu(int containerId, Inventory inventory, Container container) {
        super(MenuType.BREWING_STAND, containerId);
        this.container = container;
        for (int i = 0; i < container.getContainerSize(); i++) addSlot(new Slot(container, i, 8 + (i % 9) * 18, 18 + (i / 9) * 18));
        ChestMenu.addPlayerSlots(this, inventory, 8, 84);
        MenuMixins.stationInit(this);
    }

    /**
     * This data always starts as the menu's own zeros and is tied to no brewing stand; Minecraft's
     * menu reads fuel and brew time from the block.
     */
    private final ContainerData data = new SimpleContainerData(2);

    { addDataSlots(data); }

    public int getFuel() { return data.get(1); }

    public int getBrewingTicks() { return data.get(0); }

    @Override public boolean stillValid(Player player) { return container.stillValid(player); }

    @Override public ItemStack quickMoveStack(Player player, int index) { return ChestMenu.quickMove(this, container.getContainerSize(), index); }
}
