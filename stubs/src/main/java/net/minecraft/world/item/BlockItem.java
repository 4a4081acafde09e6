// Stand-in for Minecraft (net.minecraft.world.item.BlockItem): holds only what this mod calls.
package net.minecraft.world.item;

public class BlockItem extends net.minecraft.world.item.Item {
}
