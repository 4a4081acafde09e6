// Stand-in for Minecraft (net.minecraft.world.level.ItemLike): holds only what this mod calls.
package net.minecraft.world.level;

public interface ItemLike {
    net.minecraft.world.item.Item asItem();
}
