// Stand-in for Minecraft (net.minecraft.world.item.PickaxeItem): holds only what this mod calls.
package net.minecraft.world.item;

import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.ItemAbility;

public class PickaxeItem extends net.minecraft.world.item.DiggerItem {
    public PickaxeItem(Tier tier, Item.Properties properties) {
        super(tier, mineable("pickaxe"), properties);
    }

    @Override public boolean canPerformAction(ItemStack stack, ItemAbility ability) {
        return ability == ItemAbilities.PICKAXE_DIG;
    }
}
