// Stand-in for the Curios API (top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler): holds only what this mod calls.
package top.theillusivec4.curios.api.type.inventory;

public interface IDynamicStackHandler {
    int getSlots();

    net.minecraft.world.item.ItemStack getStackInSlot(int slot);

    void setStackInSlot(int slot, net.minecraft.world.item.ItemStack stack);
}
