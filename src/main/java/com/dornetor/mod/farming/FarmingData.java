/*
 * Holds the shared constants and item-stack helpers of the farming economy. It reads and writes
 * seed levels, quality and golden marks in a stack's custom_data tag, and builds seed and golden
 * stacks. It also turns random draws and a farming level into rarity, harvest size, golden chance
 * and fusion success. Everything is static and keeps no state; callers pass in the RandomSource,
 * so every draw comes from the caller's generator. Levels are clamped to 1..MAX_LEVEL both when
 * read and when written.
 */
package com.dornetor.mod.farming;

import com.dornetor.mod.FoxItems;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Constantes et utilitaires partagés de l'économie de ferme.
 */
public final class FarmingData {

    /** Niveau maximal d'une graine et d'un légume. */
    public static final int MAX_LEVEL = 5;

    /** Clé DataComponents (custom_data) : qualité 1–5 portée par un légume. */
    public static final String KEY_QUALITY = "elvania:quality";

    /** Clé DataComponents (custom_data) : niveau 1–5 porté par une graine. */
    private static final String KEY_LEVEL = "elvania:seed_level";

    /** Vrai pour un légume : récolte d'une culture ou tomate dorée. */
    public static boolean isProduce(ItemStack stack) {
        // The golden tomato counts as produce by its item alone, before the loop over every
        // CropKind's harvest item.
        if (stack.is(FoxItems.GOLDEN_TOMATO.get())) return true;
        for (CropKind k : CropKind.values()) if (stack.is(k.produce())) return true;
        return false;
    }

    /** Qualité (1–5) portée par un légume — 5 si ce n'est pas un légume, 1 s'il n'en a pas. */
    public static int quality(ItemStack stack) {
        // Anything that is not produce reports the top value 5 rather than 1.
        if (!isProduce(stack)) return 5;
        CustomData d = stack.get(DataComponents.CUSTOM_DATA);
        // A missing component or key reads as 0 through getInt, which the clamp lifts to 1; a
        // stored 7 comes back as 5.
        int q = d == null ? 0 : d.copyTag().getInt(KEY_QUALITY);
        return Math.max(1, Math.min(MAX_LEVEL, q));
    }

    /**
     * Retire d'un légume la qualité posée en {@code custom_data} ainsi que le nom qui l'accompagnait ;
     * un légume doré (hors tomate dorée) reçoit le nom « … dorée » teinté en or.
     */
    public static ItemStack withQuality(ItemStack stack, int q) {
        // Works on the passed stack in place and returns that same stack; the key and the custom
        // item name are removed only when the quality key is present, so a stack without it keeps
        // its name.
        CustomData d = stack.get(DataComponents.CUSTOM_DATA);
        if (d != null && d.copyTag().contains(KEY_QUALITY)) {
            CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.remove(KEY_QUALITY));
            if (stack.get(DataComponents.CUSTOM_DATA) != null && stack.get(DataComponents.CUSTOM_DATA).isEmpty())
                stack.remove(DataComponents.CUSTOM_DATA); // pas de « minecraft:custom_data: {} » vide
            stack.remove(DataComponents.ITEM_NAME); // reprendre le nom de base
        }
        // The golden check runs after the cleanup, so a golden crop gets the gilded name whether
        // or not it had a quality key; the golden tomato is excluded and keeps its own item name.
        if (isGolden(stack) && !stack.is(FoxItems.GOLDEN_TOMATO.get()))
            // Nom de l'item suivi de « dorée », teinté en or.
            stack.set(DataComponents.ITEM_NAME,
                    Component.translatable(stack.getItem().getDescriptionId()).append(" dorée")
                            .withStyle(s -> s.withColor(0xFFD34A)));
        return stack;
    }

    /** Grades de rareté (index 0–4), leurs couleurs et leurs clés. */
    public static final String[] RARITY_NAMES = {"Commun", "Peu commun", "Rare", "Épique", "Légendaire"};
    /**
     * Index-aligned with RARITY_NAMES and RARITY_KEYS; the golden builders below take index 4 from
     * both this array and the keys.
     */
    public static final int[] RARITY_COLORS = {0xFFC8CCD6, 0xFF48BB78, 0xFF4A90E2, 0xFFB667E8, 0xFFFFA84A};
    private static final String[] RARITY_KEYS = {"COMMUN", "PEU_COMMUN", "RARE", "EPIQUE", "LEGENDAIRE"};

    /** Clé DataComponents (custom_data) : légume doré. */
    public static final String KEY_GOLDEN = "elvania:golden";
    public static final float SEED_CHANCE = 0.12F;

    private FarmingData() {}

    /** Niveau 1–5 d'une graine (1 s'il n'en a pas). */
    public static int seedLevel(ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        int lvl = tag.getInt(KEY_LEVEL);
        // Zero and negative values become 1, and anything above MAX_LEVEL becomes 5, so a tag
        // holding 8 reads as level 5.
        return Math.max(1, Math.min(MAX_LEVEL, lvl == 0 ? 1 : lvl));
    }

    public static ItemStack tomatoSeeds(int level, int count) {
        return seeds(CropKind.TOMATO, level, count);
    }

    public static ItemStack seeds(CropKind kind, int level, int count) {
        ItemStack stack = new ItemStack(kind.seeds(), count);
        // The requested level is clamped before it is stored, so seeds(kind, 9, 1) gives a level-5
        // seed and level 0 gives a level-1 seed.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putInt(KEY_LEVEL, Math.max(1, Math.min(MAX_LEVEL, level))));
        return stack;
    }

    public static ItemStack goldenTomato(int count) {
        ItemStack stack = new ItemStack(FoxItems.GOLDEN_TOMATO.get(), count);
        // The golden tomato gets only the rarity key and tooltip colour, not KEY_GOLDEN; isGolden
        // recognises it by its item instead.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putString("foxdeathrpg:eq_rarity", RARITY_KEYS[4]);
            tag.putInt("foxdeathrpg:eq_tt_color", RARITY_COLORS[4]);
        });
        return stack;
    }

    /**
     * Légume doré d'une culture : l'item de récolte marqué {@code custom_data.elvania:golden},
     * de rareté Légendaire et avec le halo d'enchantement.
     */
    public static ItemStack goldenProduce(CropKind kind, int count) {
        ItemStack stack = new ItemStack(kind.produce(), count);
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putBoolean(KEY_GOLDEN, true);
            tag.putString("foxdeathrpg:eq_rarity", RARITY_KEYS[4]);
            tag.putInt("foxdeathrpg:eq_tt_color", RARITY_COLORS[4]);
        });
        // Forces the enchantment glint on even though the stack carries no enchantments.
        stack.set(net.minecraft.core.component.DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        return stack;
    }

    public static boolean isGolden(ItemStack stack) {
        if (stack.is(FoxItems.GOLDEN_TOMATO.get())) return true;
        CustomData d = stack.get(DataComponents.CUSTOM_DATA);
        // A crop counts as golden only if its custom_data holds KEY_GOLDEN set to true; a missing
        // key reads as false.
        return d != null && d.copyTag().getBoolean(KEY_GOLDEN);
    }

    /**
     * Rareté (0=Commun … 4=Légendaire) à la maturité : tirage 0–100 plus un bonus de
     * 0,2 par niveau de farming (plafonné à 15), paliers 65/85/95/99.
     */
    public static int rollRarity(RandomSource rnd, int farmingLevel) {
        // The bonus is 0.2 per farming level, floored at 0 and capped at 15 (reached at level 75),
        // so the score lies in [0, 115); at level 50 the bonus is 10, so a draw of 80 scores 90
        // and returns Rare (2).
        double score = rnd.nextDouble() * 100 + Math.min(15, Math.max(0, farmingLevel) * 0.2); // bonus plafonné à 15
        // Thresholds are tested from the highest down so each score lands in exactly one grade;
        // with the full +15 bonus, any draw of 84 or more is Legendary.
        if (score >= 99) return 4;
        if (score >= 95) return 3;
        if (score >= 85) return 2;
        if (score >= 65) return 1;
        return 0;
    }

    /** Nombre de légumes d'une récolte selon la culture, le niveau de la graine et la rareté. */
    public static int cropYield(CropKind kind, RandomSource rnd, int level, int rarity) {
        // Multi-plant crops multiply the base yield by the seed level and single-plant crops add
        // level minus one: with baseYield 2 and level 3, that gives 6 versus 4.
        int n = kind.multiPlant() ? kind.baseYield * Math.max(1, level)     // multi : rendement × niveau
                                  : kind.baseYield + Math.max(0, level - 1);  // mono : rendement + niveau
        if (rarity >= 2) n += 1;                      // Rare+ : récolte plus généreuse
        // The extra-item chance rises 5 points per grade, from 5 % at Common (0) to 25 % at
        // Legendary (4).
        if (rnd.nextFloat() < 0.05F * (rarity + 1)) n += 1;                    // bonus : jusqu'à 25 % de chance
        return n;
    }

    /** Chance de récolte dorée : 4 % Légendaire, 1,5 % Épique, 0 en dessous. */
    public static float goldenChance(int rarity) {
        return rarity >= 4 ? 0.04F : rarity >= 3 ? 0.015F : 0F;
    }

    /** Chance de réussite d'une fusion : 70 % au niveau 1, -10 % par niveau de graine,
     *  +0,3 % par niveau de farming, bornée à 15–90 %. */
    public static float fusionChance(int level, int farmingLevel) {
        // Level 1 with farming 0 gives 0.70; level 4 with farming 100 gives 0.70 − 0.30 + 0.30 =
        // 0.70; level 1 with farming 100 would give 1.00 and is capped at 0.90.
        float c = 0.70F - 0.10F * (level - 1) + 0.003F * Math.max(0, farmingLevel);
        return Math.max(0.15F, Math.min(0.90F, c));
    }

    /** Durée d'une fusion, en ticks (3 s). */
    public static final int FUSION_TICKS = 3 * 20;    // 3 s

    /** Graines : le niveau est porté par le stack. */
    public static boolean isSeed(ItemStack stack) { return stack.getItem() instanceof CropSeedsItem; }
    public static CropKind seedKind(ItemStack stack) {
        // Returns null for any item that is not a CropSeedsItem.
        return stack.getItem() instanceof CropSeedsItem s ? s.kind() : null;
    }
}
