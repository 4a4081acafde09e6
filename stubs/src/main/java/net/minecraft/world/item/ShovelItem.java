// Stand-in for Minecraft (net.minecraft.world.item.ShovelItem): holds only what this mod calls.
package net.minecraft.world.item;

public class ShovelItem extends net.minecraft.world.item.DiggerItem {
    public ShovelItem(Tier tier, Item.Properties properties) {
        super(tier, mineable("shovel"), properties);
    }
}
