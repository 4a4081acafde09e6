// Stand-in for Minecraft (net.minecraft.world.inventory.EnchantmentMenu): holds only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class EnchantmentMenu extends net.minecraft.world.inventory.AbstractContainerMenu {
    private final Container container;

    public EnchantmentMenu(int containerId, Inventory inventory) { this(containerId, inventory, new SimpleContainer(2)); }

    public EnchantmentMenu(int containerId, Inventory inventory, Container container) {
        super(MenuType.ENCHANTMENT, containerId);
        this.container = container;
        for (int i = 0; i < container.getContainerSize(); i++) addSlot(new Slot(container, i, 8 + (i % 9) * 18, 18 + (i / 9) * 18));
        ChestMenu.addPlayerSlots(this, inventory, 8, 84);
        MenuMixins.stationInit(this);
    }

    /**
     * Nothing here fills these, so costs stay 0 and the clues stay -1 whatever is placed;
     * Minecraft sets them when the slots change.
     */
    public final int[] costs = new int[3];
    public final int[] enchantClue = {-1, -1, -1};
    public final int[] levelClue = {-1, -1, -1};

    /** Lapis in the second slot. */
    public int getGoldCount() { return slots.get(1).getItem().isEmpty() ? 0 : slots.get(1).getItem().getCount(); }

    @Override public boolean stillValid(Player player) { return container.stillValid(player); }

    @Override public ItemStack quickMoveStack(Player player, int index) { return ChestMenu.quickMove(this, container.getContainerSize(), index); }
}
