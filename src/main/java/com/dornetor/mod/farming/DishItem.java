/*
 * Food item whose tooltip shows its effect text and nutrition profile; it may be eaten faster and
 * gives back a container once eaten. The profile comes from FoodProfiles for the stack and can be
 * null. In that case only the base text and the default use time apply.
 */
package com.dornetor.mod.farming;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/** Plat cuisiné : texte d'effet + contenant rendu à la consommation. */
public class DishItem extends Item {
    private final String effect;
    @javax.annotation.Nullable
    private final Item container;
    // Boisson : animation BOIRE au lieu de manger.
    private final boolean drink;

    /**
     * Convenience form: true returns a bowl after eating, false returns nothing, and the dish is
     * never a drink.
     */
    public DishItem(Properties properties, String effect, boolean bowl) {
        this(properties, effect, bowl ? net.minecraft.world.item.Items.BOWL : null, false);
    }

    public DishItem(Properties properties, String effect, @javax.annotation.Nullable Item container,
                    boolean drink) {
        super(properties);
        this.effect = effect;
        this.container = container;
        this.drink = drink;
    }

    @Override
    public net.minecraft.world.item.UseAnim getUseAnimation(ItemStack stack) {
        return drink ? net.minecraft.world.item.UseAnim.DRINK : super.getUseAnimation(stack);
    }

    /** Famille 1 sans digestion : consommation rapide (16 ticks). */
    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        var prof = FoodProfiles.of(stack);
        // Only family 1 with zero digestion is shortened to 16 ticks. Every other case, including
        // a missing profile, keeps the default duration.
        if (prof != null && prof.family() == 1 && prof.digest() == 0) return 16;
        return super.getUseDuration(stack, entity);
    }

    @Override
    public void appendHoverText(ItemStack stack, net.minecraft.world.item.Item.TooltipContext context,
                                java.util.List<Component> lines, TooltipFlag flag) {
        lines.add(Component.literal(effect)
                .withStyle(s -> s.withColor(0x6EE7A0)));
        // Le PROFIL du plat : description, digestion et buff éventuel.
        var p = FoodProfiles.of(stack);
        if (p != null) {
            lines.add(Component.literal(FoodProfiles.describe(p))
                    .withStyle(s -> s.withColor(0xF5BF7A)));
            // Digestion is shown in seconds; for example, a profile with digest 5 reads "Digestion
            // 5 s".
            lines.add(Component.literal(p.digest() > 0
                    ? "Digestion " + p.digest() + " s" : "Sans digestion : se mange d'affilée")
                    .withStyle(ChatFormatting.GRAY));
            if (p.buff() != null) {
                lines.add(Component.literal(p.buff().label())
                        .withStyle(s -> s.withColor(0x9ADCFF)));
            }
        }
        lines.add(Component.literal("Cuisiné à la table de cuisine")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        // rest is what remains of the stack after eating.
        ItemStack rest = super.finishUsingItem(stack, level, entity);
        // Creative players (instabuild) and non-player entities get no container back.
        if (container != null && entity instanceof Player p && !p.getAbilities().instabuild) {
            // When the last item was eaten, the container replaces it in the hand instead of going
            // to the inventory.
            if (rest.isEmpty()) return new ItemStack(container);
            // Contenant rendu au joueur, ou lâché au sol si l'inventaire est plein.
            var bottle = new ItemStack(container);
            if (!p.getInventory().add(bottle)) p.drop(bottle, false);
            return rest;
        }
        return rest;
    }
}
