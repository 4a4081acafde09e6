/*
 * Brings vanilla foods into the satiety reserve system the mod's dishes use. FoodProfiles gives
 * every vanilla food its default profile (from its nutrition); onDefaultComponents applies the
 * same eating speed rule as DishItem (a snack without digestion is eaten in 16 ticks) through the
 * FOOD component, and onTooltip shows the profile the way DishItem's hover text does.
 */
package com.dornetor.mod.farming;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.ModifyDefaultComponentsEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/** Aliments vanilla : profil de réserve, vitesse de consommation et infobulle. */
public final class VanillaFood {
    private VanillaFood() {}

    /** Objet de Minecraft qui se mange. */
    private static boolean vanillaFood(Item item) {
        return "minecraft".equals(BuiltInRegistries.ITEM.getKey(item).getNamespace())
                && item.components().get(DataComponents.FOOD) != null;
    }

    /** Collation sans digestion (famille 1, digestion 0) : mangée en 16 ticks, comme les plats. */
    public static void onDefaultComponents(ModifyDefaultComponentsEvent e) {
        for (Item item : BuiltInRegistries.ITEM) {
            if (!vanillaFood(item)) continue;
            // Vanilla foods come out of no cooking recipe, so this is the default profile built
            // from their nutrition: nutrition 5 or less gives a snack without digestion.
            FoodProperties f = item.components().get(DataComponents.FOOD);
            FoodProfiles.Profile p = FoodProfiles.of(new ItemStack(item));
            if (p == null || p.family() != 1 || p.digest() != 0) continue;
            e.modify(item, b -> b.set(DataComponents.FOOD, new FoodProperties(f.nutrition(), f.saturation(),
                    f.canAlwaysEat(), 0.8f, f.usingConvertsTo(), f.effects())));
        }
    }

    public static void onTooltip(ItemTooltipEvent e) {
        ItemStack stack = e.getItemStack();
        if (stack.isEmpty() || !vanillaFood(stack.getItem())) return;
        FoodProfiles.Profile p = FoodProfiles.of(stack);
        if (p == null) return;
        e.getToolTip().add(Component.literal(FoodProfiles.describe(p))
                .withStyle(s -> s.withColor(0xF5BF7A)));
        e.getToolTip().add(Component.literal(p.digest() > 0
                ? "Digestion " + p.digest() + " s" : "Sans digestion : se mange d'affilée")
                .withStyle(ChatFormatting.GRAY));
    }
}
