// Stand-in for Minecraft (net.minecraft.world.inventory.CartographyTableMenu): holds only what this mod calls.
package net.minecraft.world.inventory;

public class CartographyTableMenu {
}
