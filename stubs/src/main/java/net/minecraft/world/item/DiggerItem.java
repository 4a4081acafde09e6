// Stand-in for Minecraft (net.minecraft.world.item.DiggerItem): holds only what this mod calls.
package net.minecraft.world.item;

public abstract class DiggerItem extends net.minecraft.world.item.TieredItem {
}
