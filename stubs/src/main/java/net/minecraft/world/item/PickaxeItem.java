// Stand-in for Minecraft (net.minecraft.world.item.PickaxeItem): holds only what this mod calls.
package net.minecraft.world.item;

public class PickaxeItem extends net.minecraft.world.item.DiggerItem {
    public PickaxeItem(Tier tier, Item.Properties properties) {
        super(tier, mineable("pickaxe"), properties);
    }
}
