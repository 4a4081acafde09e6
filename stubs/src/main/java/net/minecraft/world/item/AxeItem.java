// Stand-in for Minecraft (net.minecraft.world.item.AxeItem): holds only what this mod calls.
package net.minecraft.world.item;

import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.ItemAbility;

public class AxeItem extends net.minecraft.world.item.DiggerItem {
    public AxeItem(Tier tier, Item.Properties properties) {
        super(tier, mineable("axe"), properties);
    }

    /**
     * Only AXE_DIG; NeoForge's axe also allows strip, scrape and wax-off.
     */
    @Override public boolean canPerformAction(ItemStack stack, ItemAbility ability) {
        return ability == ItemAbilities.AXE_DIG;
    }
}
