package com.dornetor.mod;

import com.dornetor.mod.entity.LogNodeEntity;
import com.dornetor.mod.farming.CropKind;
import com.dornetor.mod.farming.CropSeedsItem;
import com.dornetor.mod.farming.DishItem;
import com.dornetor.mod.item.LogNodePlacerItem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public class FoxItems {

    // =================================================================
    // ASSASSIN — WEAPONS
    // NB: DeferredItem (pas DeferredHolder) → .get() renvoie SwordItem.
    // =================================================================
    public static final DeferredItem<SwordItem> IRON_ASSASSIN_DAGGER = ITEMS.registerItem("iron_assassin_dagger",
            p -> new SwordItem(Tiers.IRON, p.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4F))));
    /**
     * Every assassin weapon shares the same attribute call and differs only by tier. The 3 is
     * added to the tier's own damage bonus, and -2.4F is added to the player's base speed of 4,
     * giving 1.6 attacks per second.
     */
    public static final DeferredItem<SwordItem> IRON_ASSASSIN_SHURIKEN = ITEMS.registerItem("iron_assassin_shuriken",
            p -> new SwordItem(Tiers.IRON, p.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4F))));
    public static final DeferredItem<SwordItem> IRON_ASSASSIN_SICKLE = ITEMS.registerItem("iron_assassin_sickle",
            p -> new SwordItem(Tiers.IRON, p.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4F))));
    public static final DeferredItem<SwordItem> GOLD_ASSASSIN_DAGGER = ITEMS.registerItem("gold_assassin_dagger",
            p -> new SwordItem(Tiers.GOLD, p.attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4F))));
    public static final DeferredItem<SwordItem> GOLD_ASSASSIN_SHURIKEN = ITEMS.registerItem("gold_assassin_shuriken",
            p -> new SwordItem(Tiers.GOLD, p.attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4F))));
    public static final DeferredItem<SwordItem> GOLD_ASSASSIN_SICKLE = ITEMS.registerItem("gold_assassin_sickle",
            p -> new SwordItem(Tiers.GOLD, p.attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4F))));
    public static final DeferredItem<SwordItem> DIAMOND_ASSASSIN_DAGGER = ITEMS.registerItem("diamond_assassin_dagger",
            p -> new SwordItem(Tiers.DIAMOND, p.attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4F))));
    public static final DeferredItem<SwordItem> DIAMOND_ASSASSIN_SHURIKEN = ITEMS.registerItem("diamond_assassin_shuriken",
            p -> new SwordItem(Tiers.DIAMOND, p.attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4F))));
    public static final DeferredItem<SwordItem> DIAMOND_ASSASSIN_SICKLE = ITEMS.registerItem("diamond_assassin_sickle",
            p -> new SwordItem(Tiers.DIAMOND, p.attributes(SwordItem.createAttributes(Tiers.DIAMOND, 3, -2.4F))));
    public static final DeferredItem<SwordItem> NETHERITE_ASSASSIN_DAGGER = ITEMS.registerItem("netherite_assassin_dagger",
            p -> new SwordItem(Tiers.NETHERITE, p.attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4F))));
    public static final DeferredItem<SwordItem> NETHERITE_ASSASSIN_SHURIKEN = ITEMS.registerItem("netherite_assassin_shuriken",
            p -> new SwordItem(Tiers.NETHERITE, p.attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4F))));
    public static final DeferredItem<SwordItem> NETHERITE_ASSASSIN_SICKLE = ITEMS.registerItem("netherite_assassin_sickle",
            p -> new SwordItem(Tiers.NETHERITE, p.attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4F))));

    // =================================================================
    // DUELIST — WEAPONS
    // =================================================================
    public static final DeferredItem<SwordItem> IRON_DUELIST_RAPIER = ITEMS.registerItem("iron_duelist_rapier",
            p -> new SwordItem(Tiers.IRON, p.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4F))));
    /**
     * Registered through the same SwordItem path as the rapier, so it hits in melee with identical
     * stats for its tier.
     */
    public static final DeferredItem<SwordItem> IRON_DUELIST_REVOLVER = ITEMS.registerItem("iron_duelist_revolver",
            p -> new SwordItem(Tiers.IRON, p.attributes(SwordItem.createAttributes(Tiers.IRON, 3, -2.4F))));
    public static final DeferredItem<SwordItem> GOLD_DUELIST_RAPIER = ITEMS.registerItem("gold_duelist_rapier",
            p -> new SwordItem(Tiers.GOLD, p.attributes(SwordItem.createAttributes(Tiers.GOLD, 3, -2.4F))));

    // Creative tab
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "foxdeathmod");

    /**
     * The icon is a supplier, so the dagger's get() is only called when the tab is drawn, after
     * registration has finished. Calling it while the tab is being built would run before the item
     * exists.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> CUIR_TAB =
            TABS.register("cuir_tab", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.foxdeathmod.cuir"))
                    .icon(() -> NETHERITE_ASSASSIN_DAGGER.get().getDefaultInstance())
                    .displayItems((params, output) -> {
                        // Weapons
                        output.accept(IRON_ASSASSIN_DAGGER);
                        // Entries appear in the tab in exactly the order they are accepted here.
                        // Each family is listed tier by tier: iron, gold, diamond, netherite.
                        output.accept(IRON_ASSASSIN_SHURIKEN);
                        output.accept(IRON_ASSASSIN_SICKLE);
                        output.accept(GOLD_ASSASSIN_DAGGER);
                        output.accept(GOLD_ASSASSIN_SHURIKEN);
                        output.accept(GOLD_ASSASSIN_SICKLE);
                        output.accept(DIAMOND_ASSASSIN_DAGGER);
                        output.accept(DIAMOND_ASSASSIN_SHURIKEN);
                        output.accept(DIAMOND_ASSASSIN_SICKLE);
                        output.accept(NETHERITE_ASSASSIN_DAGGER);
                        output.accept(NETHERITE_ASSASSIN_SHURIKEN);
                        output.accept(NETHERITE_ASSASSIN_SICKLE);
                        // Assassin armor
                        output.accept(IRON_ASSASSIN_HOOD);
                        output.accept(IRON_ASSASSIN_CHESTPLATE);
                        output.accept(IRON_ASSASSIN_LEGGINGS);
                        output.accept(IRON_ASSASSIN_BOOTS);
                        output.accept(GOLD_ASSASSIN_HOOD);
                        output.accept(GOLD_ASSASSIN_CHESTPLATE);
                        output.accept(GOLD_ASSASSIN_LEGGINGS);
                        output.accept(GOLD_ASSASSIN_BOOTS);
                        output.accept(DIAMOND_ASSASSIN_HOOD);
                        output.accept(DIAMOND_ASSASSIN_CHESTPLATE);
                        output.accept(DIAMOND_ASSASSIN_LEGGINGS);
                        output.accept(DIAMOND_ASSASSIN_BOOTS);
                        output.accept(NETHERITE_ASSASSIN_HOOD);
                        output.accept(NETHERITE_ASSASSIN_CHESTPLATE);
                        output.accept(NETHERITE_ASSASSIN_LEGGINGS);
                        output.accept(NETHERITE_ASSASSIN_BOOTS);
                        // Archer armor
                        output.accept(IRON_ARCHER_HELMET);
                        output.accept(IRON_ARCHER_CHESTPLATE);
                        output.accept(IRON_ARCHER_LEGGINGS);
                        output.accept(IRON_ARCHER_BOOTS);
                        output.accept(GOLD_ARCHER_HELMET);
                        output.accept(GOLD_ARCHER_CHESTPLATE);
                        output.accept(GOLD_ARCHER_LEGGINGS);
                        output.accept(GOLD_ARCHER_BOOTS);
                        output.accept(DIAMOND_ARCHER_HELMET);
                        output.accept(DIAMOND_ARCHER_CHESTPLATE);
                        output.accept(DIAMOND_ARCHER_LEGGINGS);
                        output.accept(DIAMOND_ARCHER_BOOTS);
                        output.accept(NETHERITE_ARCHER_HELMET);
                        output.accept(NETHERITE_ARCHER_CHESTPLATE);
                        output.accept(NETHERITE_ARCHER_LEGGINGS);
                        output.accept(NETHERITE_ARCHER_BOOTS);
                        // Duelist weapons
                        output.accept(IRON_DUELIST_RAPIER);
                        output.accept(IRON_DUELIST_REVOLVER);
                        output.accept(GOLD_DUELIST_RAPIER);
                        output.accept(GOLD_DUELIST_REVOLVER);
                        output.accept(DIAMOND_DUELIST_RAPIER);
                        output.accept(DIAMOND_DUELIST_REVOLVER);
                        output.accept(NETHERITE_DUELIST_RAPIER);
                        output.accept(NETHERITE_DUELIST_REVOLVER);
                        // Duelist armor
                        output.accept(IRON_DUELIST_HELMET);
                        output.accept(IRON_DUELIST_CHESTPLATE);
                        output.accept(IRON_DUELIST_LEGGINGS);
                        output.accept(IRON_DUELIST_BOOTS);
                        output.accept(GOLD_DUELIST_HELMET);
                        output.accept(GOLD_DUELIST_CHESTPLATE);
                        output.accept(GOLD_DUELIST_LEGGINGS);
                        output.accept(GOLD_DUELIST_BOOTS);
                        output.accept(DIAMOND_DUELIST_HELMET);
                        output.accept(DIAMOND_DUELIST_CHESTPLATE);
                        output.accept(DIAMOND_DUELIST_LEGGINGS);
                        output.accept(DIAMOND_DUELIST_BOOTS);
                        output.accept(NETHERITE_DUELIST_HELMET);
                        output.accept(NETHERITE_DUELIST_CHESTPLATE);
                        output.accept(NETHERITE_DUELIST_LEGGINGS);
                        output.accept(NETHERITE_DUELIST_BOOTS);
                    })
                    .build());

    // Noms des frames des VFX.
    private static final String[] VFX_FRAME_NAMES = buildVfxFrameNames();

    /**
     * Builds the flat list of frame names once, at class initialisation. Frames are grouped by
     * effect in call order, so reordering the calls changes every later index; the total here is 6
     * + 8 + 9 + 8 = 31 names.
     */
    private static String[] buildVfxFrameNames() {
        List<String> names = new ArrayList<>();
        addFrames(names, "divine_immolation", 6);
        addFrames(names, "divine_impact", 8);
        addFrames(names, "luminous_wave", 9);
        addFrames(names, "tear_impact", 8);
        return names.toArray(new String[0]);
    }

    /**
     * Appends prefix_1 through prefix_count, numbered from 1 and not 0, so "luminous_wave" with 9
     * gives luminous_wave_1 … luminous_wave_9. A count of zero or less adds nothing.
     */
    private static void addFrames(List<String> names, String prefix, int count) {
        for (int i = 1; i <= count; i++) {
            names.add(prefix + "_" + i);
        }
    }

    // Log node placers
    public static final DeferredItem<LogNodePlacerItem> LOG_PLACER_SMALL =
            ITEMS.register("log_node_placer_small",
                    () -> new LogNodePlacerItem(LogNodeEntity.Size.SMALL, new Item.Properties()));
    /**
     * Each placer differs only by the LogNodeEntity.Size it carries. The registry name and the
     * size must be kept in step.
     */
    public static final DeferredItem<LogNodePlacerItem> LOG_PLACER_MEDIUM =
            ITEMS.register("log_node_placer_medium",
                    () -> new LogNodePlacerItem(LogNodeEntity.Size.MEDIUM, new Item.Properties()));
    public static final DeferredItem<LogNodePlacerItem> LOG_PLACER_LARGE =
            ITEMS.register("log_node_placer_large",
                    () -> new LogNodePlacerItem(LogNodeEntity.Size.LARGE, new Item.Properties()));

    // Tomato cultivation — graines + fruit.
    public static final DeferredItem<CropSeedsItem> TOMATO_SEEDS =
            ITEMS.register("tomato_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.TOMATO));
    /**
     * Plain food with no effects. Nutrition 3 with a saturation modifier of 0.5 gives 3 × 0.5 × 2
     * = 3 saturation points.
     */
    public static final DeferredItem<Item> TOMATO =
            ITEMS.register("tomato", () -> new Item(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(3).saturationModifier(0.5f).build())));
    public static final DeferredItem<Item> GOLDEN_TOMATO =
            ITEMS.register("golden_tomato", () -> new Item(new Item.Properties().rarity(Rarity.EPIC)
                    .food(new FoodProperties.Builder().nutrition(6).saturationModifier(1.0f).alwaysEdible()
                            .effect(() -> new MobEffectInstance(MobEffects.REGENERATION, 120, 1), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.ABSORPTION, 1200, 0), 1.0f)
                            .build())));

    // Items des blocs posables.
    public static final DeferredItem<BlockItem> FUSION_ALTAR =
            ITEMS.register("fusion_altar", () -> new BlockItem(FoxBlocks.FUSION_ALTAR.get(), new Item.Properties()));
    /**
     * The block is fetched inside the supplier, so the block has to be registered before this item
     * is created.
     */
    public static final DeferredItem<BlockItem> COOKING_TABLE =
            ITEMS.register("cooking_table", () -> new BlockItem(FoxBlocks.COOKING_TABLE.get(), new Item.Properties()));

    // Plats cuisinés.
    public static final DeferredItem<Item> TOMATO_SOUP = ITEMS.register("tomato_soup",
            () -> new DishItem(new Item.Properties().stacksTo(16)
                    .food(new FoodProperties.Builder().nutrition(6).saturationModifier(0.6f)
                            .effect(() -> new MobEffectInstance(MobEffects.REGENERATION, 160, 0), 1.0f).build()),
                    "Régénération pendant 8 s", true));
    /**
     * The text argument is the only description given for the dish. If the food values change,
     * keep it in step by hand.
     */
    public static final DeferredItem<Item> BRUSCHETTA = ITEMS.register("bruschetta",
            () -> new DishItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(8).saturationModifier(0.9f).build()),
                    "Très nourrissante", false));
    /**
     * 1200 ticks = 60 s of Strength I, which matches the "1 min" in the text.
     */
    public static final DeferredItem<Item> STUFFED_TOMATO = ITEMS.register("stuffed_tomato",
            () -> new DishItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(9).saturationModifier(0.9f)
                            .effect(() -> new MobEffectInstance(MobEffects.DAMAGE_BOOST, 1200, 0), 1.0f).build()),
                    "Force pendant 1 min", false));
    /**
     * Amplifier 1 on both effects means level II. Regeneration runs 200 ticks = 10 s and
     * Absorption runs 2400 ticks = 2 min, both matching the text. The stack size is capped at 16,
     * like the other soups.
     */
    public static final DeferredItem<Item> GOLDEN_SOUP = ITEMS.register("golden_soup",
            () -> new DishItem(new Item.Properties().stacksTo(16).rarity(Rarity.EPIC)
                    .food(new FoodProperties.Builder().nutrition(8).saturationModifier(1.2f).alwaysEdible()
                            .effect(() -> new MobEffectInstance(MobEffects.REGENERATION, 200, 1), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.ABSORPTION, 2400, 1), 1.0f).build()),
                    "Régénération II 10 s + bouclier 2 min", true));

    // Cultures supplémentaires.
    public static final DeferredItem<CropSeedsItem> CARROT_SEEDS =
            ITEMS.register("carrot_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.CARROT));
    /**
     * Each seed item is tied to its crop through a CropKind constant. Two seed items given the
     * same constant would plant the same crop.
     */
    public static final DeferredItem<CropSeedsItem> ANCIENT_WHEAT_SEEDS =
            ITEMS.register("ancient_wheat_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.ANCIENT_WHEAT));
    public static final DeferredItem<CropSeedsItem> CHILI_SEEDS =
            ITEMS.register("chili_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.CHILI));
    public static final DeferredItem<CropSeedsItem> MOONBERRY_SEEDS =
            ITEMS.register("moonberry_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.MOONBERRY));
    public static final DeferredItem<CropSeedsItem> CORN_SEEDS =
            ITEMS.register("corn_seeds", () -> new CropSeedsItem(new Item.Properties(), CropKind.CORN));

    public static final DeferredItem<Item> CARROT = ITEMS.register("carrot",
            () -> new Item(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(3).saturationModifier(0.6f).build())));
    /**
     * No food properties are set, so this item cannot be eaten.
     */
    public static final DeferredItem<Item> ANCIENT_WHEAT =
            ITEMS.register("ancient_wheat", () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> CHILI = ITEMS.register("chili",
            () -> new Item(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(1).saturationModifier(0.2f).build())));
    /**
     * alwaysEdible lets it be eaten when the hunger bar is full. Night Vision lasts 400 ticks = 20
     * s.
     */
    public static final DeferredItem<Item> MOONBERRY = ITEMS.register("moonberry",
            () -> new Item(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.3f).alwaysEdible()
                            .effect(() -> new MobEffectInstance(MobEffects.NIGHT_VISION, 400, 0), 1.0f).build())));
    public static final DeferredItem<Item> CORN = ITEMS.register("corn",
            () -> new Item(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(3).saturationModifier(0.4f).build())));

    /**
     * 300 ticks = 15 s of Regeneration I, which matches the text.
     */
    public static final DeferredItem<Item> FARMER_STEW = ITEMS.register("farmer_stew",
            () -> new DishItem(new Item.Properties().stacksTo(16)
                    .food(new FoodProperties.Builder().nutrition(10).saturationModifier(1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.REGENERATION, 300, 0), 1.0f).build()),
                    "Régénération pendant 15 s", true));
    public static final DeferredItem<Item> CARROT_SOUP = ITEMS.register("carrot_soup",
            () -> new DishItem(new Item.Properties().stacksTo(16)
                    .food(new FoodProperties.Builder().nutrition(6).saturationModifier(0.7f)
                            .effect(() -> new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 1200, 0), 1.0f).build()),
                    "Rapidité pendant 1 min", true));
    public static final DeferredItem<Item> ANCIENT_BREAD = ITEMS.register("ancient_bread",
            () -> new DishItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(7).saturationModifier(1.2f).build()),
                    "Rassasie longtemps", false));
    /**
     * Strength for 2400 ticks = 2 min and Fire Resistance for 1200 ticks = 1 min, both at level I,
     * as the text says.
     */
    public static final DeferredItem<Item> CHILI_STEW = ITEMS.register("chili_stew",
            () -> new DishItem(new Item.Properties().stacksTo(16)
                    .food(new FoodProperties.Builder().nutrition(10).saturationModifier(0.9f)
                            .effect(() -> new MobEffectInstance(MobEffects.DAMAGE_BOOST, 2400, 0), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 1200, 0), 1.0f).build()),
                    "Force 2 min + résistance au feu 1 min", true));
    public static final DeferredItem<Item> MOONBERRY_TART = ITEMS.register("moonberry_tart",
            () -> new DishItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(7).saturationModifier(0.8f).alwaysEdible()
                            .effect(() -> new MobEffectInstance(MobEffects.NIGHT_VISION, 3600, 0), 1.0f)
                            .effect(() -> new MobEffectInstance(MobEffects.REGENERATION, 100, 0), 1.0f).build()),
                    "Vision nocturne 3 min + régénération", false));
    public static final DeferredItem<Item> GRILLED_CORN = ITEMS.register("grilled_corn",
            () -> new DishItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(6).saturationModifier(0.6f).build()),
                    "Simple et efficace", false));
}
