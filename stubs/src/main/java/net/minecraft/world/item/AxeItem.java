// Stand-in for Minecraft (net.minecraft.world.item.AxeItem): holds only what this mod calls.
package net.minecraft.world.item;

public class AxeItem extends net.minecraft.world.item.DiggerItem {
    public AxeItem(Tier tier, Item.Properties properties) {
        super(tier, mineable("axe"), properties);
    }
}
