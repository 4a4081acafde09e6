// Stand-in for Minecraft (net.minecraft.world.item.SwordItem): holds only what this mod calls.
package net.minecraft.world.item;

public class SwordItem extends net.minecraft.world.item.TieredItem {
}
