/*
 * A ward that is raised like a shield: using it holds it up for as long as the button is held.
 * While it is raised, ClientWardBubble draws a sphere in the ward's colour around the player, and
 * onIncomingDamage (added to the game bus by the mod constructor) stops every hit that armour
 * could stop, at the cost of durability. Damage that goes through armour (falls, drowning,
 * hunger, magic, the void) still lands.
 */
package com.dornetor.mod.item;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** Bouclier magique : une bulle colorée qui arrête les coups tant qu'on la lève. */
public class MagicWardItem extends Item {

    /** Couleur de la bulle, 0xRRGGBB. */
    public final int color;

    public MagicWardItem(Properties props, int color) {
        super(props);
        this.color = color;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // Held up on both sides, like a shield, so the client sees it raised at once.
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(player.getItemInHand(hand));
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.BLOCK;
    }

    /** Tenue aussi longtemps que le bouton reste enfoncé. */
    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 72000;
    }

    /** Le bouclier que ce joueur tient levé, ou null. */
    public static MagicWardItem raised(Player p) {
        if (!p.isUsingItem()) return null;
        return p.getUseItem().getItem() instanceof MagicWardItem w ? w : null;
    }

    /** Bouclier levé : le coup est arrêté et le bouclier s'use d'autant. */
    public static void onIncomingDamage(LivingIncomingDamageEvent e) {
        if (!(e.getEntity() instanceof Player p) || p.level().isClientSide()) return;
        MagicWardItem w = raised(p);
        if (w == null) return;
        // What armour cannot stop, the ward cannot either.
        if (e.getSource().is(DamageTypeTags.BYPASSES_ARMOR)) return;
        ItemStack stack = p.getUseItem();
        e.setCanceled(true);
        // One point of wear per blocked hit plus one per whole point of damage: a 6.5 hit costs 7.
        stack.hurtAndBreak(1 + Mth.floor(e.getAmount()), p, LivingEntity.getSlotForHand(p.getUsedItemHand()));
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.AMETHYST_BLOCK_HIT,
                SoundSource.PLAYERS, 1.0F, 0.8F + p.getRandom().nextFloat() * 0.4F);
    }
}
