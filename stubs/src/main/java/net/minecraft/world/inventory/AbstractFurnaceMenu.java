// Stand-in for Minecraft (net.minecraft.world.inventory.AbstractFurnaceMenu): holds only what this mod calls.
package net.minecraft.world.inventory;

public class AbstractFurnaceMenu {
}
