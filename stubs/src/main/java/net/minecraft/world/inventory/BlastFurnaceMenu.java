// Stand-in for Minecraft (net.minecraft.world.inventory.BlastFurnaceMenu): holds only what this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class BlastFurnaceMenu extends net.minecraft.world.inventory.AbstractFurnaceMenu {
    public BlastFurnaceMenu(int containerId, Inventory inventory) { this(containerId, inventory, new SimpleContainer(3), new SimpleContainerData(4)); }

    public BlastFurnaceMenu(int containerId, Inventory inventory, Container container, ContainerData data) {
        super(MenuType.BLAST_FURNACE, containerId, inventory, container, data);
    }
}
