// Stand-in for Minecraft (net.minecraft.world.item.HoeItem): holds only what this mod calls.
package net.minecraft.world.item;

import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.ItemAbility;

/**
 * No use action, so it tills nothing, unlike Minecraft.
 */
public class HoeItem extends net.minecraft.world.item.DiggerItem {
    public HoeItem(Tier tier, Item.Properties properties) {
        super(tier, mineable("hoe"), properties);
    }

    @Override public boolean canPerformAction(ItemStack stack, ItemAbility ability) {
        return ability == ItemAbilities.HOE_DIG || ability == ItemAbilities.HOE_TILL;
    }
}
