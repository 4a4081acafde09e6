/*
 * Iron skinning knife that also acts as a sword and gates skinning actions. Callers ask dressHits
 * for the hand used and get the fixed hit count when a knife is held there, or 0 otherwise. On the
 * server each successful call costs one durability point. The count is a mutable static shared by
 * all knives and is also shown in the tooltip.
 */
package com.dornetor.mod.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Block;

/**
 * Couteau à dépecer : lame en fer dont chaque clic droit de dépeçage compte
 * {@link #DRESS_HITS} coups.
 */
public class SkinningKnifeItem extends SwordItem {

    /** Coups de dépeçage comptés par clic droit. */
    public static int DRESS_HITS = 2;

    /** Iron tier with the knife's own durability of 400 uses. */
    private static final Tier KNIFE_TIER = new Tier() {
        @Override public int getUses() { return 400; }
        @Override public float getSpeed() { return Tiers.IRON.getSpeed(); }
        @Override public float getAttackDamageBonus() { return Tiers.IRON.getAttackDamageBonus(); }
        @Override public TagKey<Block> getIncorrectBlocksForDrops() { return Tiers.IRON.getIncorrectBlocksForDrops(); }
        @Override public int getEnchantmentValue() { return Tiers.IRON.getEnchantmentValue(); }
        @Override public Ingredient getRepairIngredient() { return Tiers.IRON.getRepairIngredient(); }
    };

    public SkinningKnifeItem(Properties props) {
        // Attack bonus 1 and speed modifier -2.0 are applied on top of the iron tier; at one point
        // per skinning action, 400 durability allows up to 400 actions.
        super(KNIFE_TIER, props.durability(400)
                .attributes(SwordItem.createAttributes(Tiers.IRON, 1, -2.0f)));
    }

    /**
     * Nombre de coups de dépeçage portés avec la main donnée : {@link #DRESS_HITS} si un
     * couteau y est tenu, 0 sinon (avec un message au joueur).
     */
    public static int dressHits(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        if (!(held.getItem() instanceof SkinningKnifeItem)) {
            // The warning is sent from the server only, so it appears once even when both sides
            // call this method.
            if (!player.level().isClientSide) {
                player.displayClientMessage(Component.literal(
                        "Il faut un couteau à dépecer en main").withStyle(ChatFormatting.YELLOW), true);
            }
            return 0;
        }
        // Durability is taken on the server only, yet both sides return the same count, so callers
        // on either side see DRESS_HITS.
        if (!player.level().isClientSide) {
            // -1 durabilité à chaque dépeçage.
            held.hurtAndBreak(1, player,
                    hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
        }
        return DRESS_HITS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> lines,
                                TooltipFlag flag) {
        // The sword lines come first, then the skinning line.
        super.appendHoverText(stack, ctx, lines, flag);
        lines.add(Component.literal("Dépeçage : " + DRESS_HITS + " coups par clic droit")
                .withStyle(ChatFormatting.GOLD));
    }
}
