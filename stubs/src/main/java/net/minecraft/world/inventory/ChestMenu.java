// Stand-in for Minecraft (net.minecraft.world.inventory.ChestMenu): holds only what this mod calls.
package net.minecraft.world.inventory;

public class ChestMenu extends net.minecraft.world.inventory.AbstractContainerMenu {
}
