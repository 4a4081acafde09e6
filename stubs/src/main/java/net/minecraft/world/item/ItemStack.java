// Stand-in for Minecraft (net.minecraft.world.item.ItemStack): holds only what this mod calls.
package net.minecraft.world.item;

public class ItemStack {
}
