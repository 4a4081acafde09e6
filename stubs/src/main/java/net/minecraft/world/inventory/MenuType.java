// Stand-in for Minecraft (net.minecraft.world.inventory.MenuType): holds only what this mod calls.
package net.minecraft.world.inventory;

public class MenuType<T extends net.minecraft.world.inventory.AbstractContainerMenu> {
    public static class GENERIC_9x1 {
    }
    public static class GENERIC_9x6 {
    }
}
