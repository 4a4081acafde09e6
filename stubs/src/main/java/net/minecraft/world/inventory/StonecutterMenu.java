// Stand-in for Minecraft (net.minecraft.world.inventory.StonecutterMenu): holds only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class StonecutterMenu extends net.minecraft.world.inventory.AbstractContainerMenu {
    private final Container container;

    public StonecutterMenu(int containerId, Inventory inventory) { this(containerId, inventory, new SimpleContainer(2)); }

    public StonecutterMenu(int containerId, Inventory inventory, Container container) {
        super(MenuType.STONECUTTER, containerId);
        this.container = container;
        for (int i = 0; i < container.getContainerSize(); i++) addSlot(new Slot(container, i, 8 + (i % 9) * 18, 18 + (i / 9) * 18));
        ChestMenu.addPlayerSlots(this, inventory, 8, 84);
        MenuMixins.stationInit(this);
    }

    private final DataSlot selectedRecipeIndex = addDataSlot(DataSlot.standalone());
    private final java.util.List<net.minecraft.world.item.crafting.RecipeHolder<net.minecraft.world.item.crafting.Recipe<?>>> recipes = new java.util.ArrayList<>();

    { selectedRecipeIndex.set(-1); }

    public int getSelectedRecipeIndex() { return selectedRecipeIndex.get(); }

    public java.util.List<net.minecraft.world.item.crafting.RecipeHolder<net.minecraft.world.item.crafting.Recipe<?>>> getRecipes() { return recipes; }

    public int getNumRecipes() { return recipes.size(); }

    /**
     * An out-of-range id gives false here, and a valid one only sets the index; Minecraft returns
     * true either way and also fills the result slot.
     */
    @Override public boolean clickMenuButton(Player player, int id) {
        if (id < 0 || id >= recipes.size()) return false;
        selectedRecipeIndex.set(id);
        return true;
    }

    @Override public boolean stillValid(Player player) { return container.stillValid(player); }

    @Override public ItemStack quickMoveStack(Player player, int index) { return ChestMenu.quickMove(this, container.getContainerSize(), index); }
}
