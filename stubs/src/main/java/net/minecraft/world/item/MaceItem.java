// Stand-in for Minecraft (net.minecraft.world.item.MaceItem): holds only what this mod calls.
package net.minecraft.world.item;

public class MaceItem extends net.minecraft.world.item.Item {
    public MaceItem(Item.Properties properties) { super(properties); }
}
