// Stand-in for Minecraft (net.minecraft.world.inventory.HopperMenu): holds only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class HopperMenu extends com.dornetor.mod.mixin.StorageMenuMixin {
    private final Container container;

    public HopperMenu(int containerId, Inventory inventory) { this(containerId, inventory, new SimpleContainer(5)); }

    public HopperMenu(int containerId, Inventory inventory, Container container) {
        super(MenuType.HOPPER, containerId);
        this.container = container;
        // Any container size is taken here, with one slot per entry; Minecraft requires exactly
        // five slots and throws otherwise.
        for (int i = 0; i < container.getContainerSize(); i++) addSlot(new Slot(container, i, 8 + (i % 9) * 18, 18 + (i / 9) * 18));
        ChestMenu.addPlayerSlots(this, inventory, 8, 84);
        MenuMixins.storageInit(this);
    }

    @Override public boolean stillValid(Player player) { return container.stillValid(player); }

    @Override public ItemStack quickMoveStack(Player player, int index) {
        ItemStack mixin = MenuMixins.storageQuickMove(this, player, index);
        return mixin != null ? mixin : ChestMenu.quickMove(this, container.getContainerSize(), index);
    }
}
