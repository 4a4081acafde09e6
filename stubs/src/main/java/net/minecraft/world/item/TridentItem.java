// Stand-in for Minecraft (net.minecraft.world.item.TridentItem): holds only what this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;

public class TridentItem extends net.minecraft.world.item.Item {
    public TridentItem(Item.Properties properties) { super(properties); }

    @Override public int getUseDuration(ItemStack stack, LivingEntity entity) { return 72000; }

    @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.SPEAR; }
}
