// Stand-in for Minecraft (net.minecraft.world.item.HoeItem): holds only what this mod calls.
package net.minecraft.world.item;

public class HoeItem extends net.minecraft.world.item.DiggerItem {
    public HoeItem(Tier tier, Item.Properties properties) {
        super(tier, mineable("hoe"), properties);
    }
}
