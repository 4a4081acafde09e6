// Stand-in for Minecraft (net.minecraft.world.item.TieredItem): holds only what this mod calls.
package net.minecraft.world.item;

public abstract class TieredItem extends net.minecraft.world.item.Item {
}
