// Stand-in for Minecraft (net.minecraft.world.item.BowItem): holds only what this mod calls.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class BowItem extends net.minecraft.world.item.ProjectileWeaponItem {
    public BowItem(Item.Properties properties) { super(properties); }

    /** Draw strength from 0 to 1 after the given use ticks. */
    public static float getPowerForTime(int charge) {
        float f = charge / 20.0f;
        f = (f * f + f * 2.0f) / 3.0f;
        return Math.min(f, 1.0f);
    }

    /**
     * Draws even without arrows, and nothing fires on release; Minecraft needs ammo outside
     * creative and shoots when released.
     */
    @Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(player.getItemInHand(hand));
    }

    @Override public int getUseDuration(ItemStack stack, LivingEntity entity) { return 72000; }

    @Override public UseAnim getUseAnimation(ItemStack stack) { return UseAnim.BOW; }

    @Override public int getDefaultProjectileRange() { return 15; }
}
