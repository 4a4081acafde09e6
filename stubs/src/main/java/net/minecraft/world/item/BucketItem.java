// Stand-in for Minecraft (net.minecraft.world.item.BucketItem): holds only what this mod calls.
package net.minecraft.world.item;

public class BucketItem extends net.minecraft.world.item.Item {
    public BucketItem(Item.Properties properties) { super(properties); }
}
