// Stand-in for Minecraft (net.minecraft.world.item.PotionItem): holds only what this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.entity.LivingEntity;

public class PotionItem extends net.minecraft.world.item.Item {
    public PotionItem(Item.Properties properties) { super(properties); }

    @Override public int getUseDuration(ItemStack stack, LivingEntity entity) { return 32; }

    @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.DRINK; }
}
