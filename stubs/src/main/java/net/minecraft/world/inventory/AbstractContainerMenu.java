// Stand-in for Minecraft (net.minecraft.world.inventory.AbstractContainerMenu): holds only what this mod calls.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
}
