// Stand-in for Minecraft (net.minecraft.world.item.component.ItemLore): holds only what this mod calls.
package net.minecraft.world.item.component;

public class ItemLore {
}
