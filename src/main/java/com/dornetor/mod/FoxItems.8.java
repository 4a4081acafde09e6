package com.dornetor.mod;
import com.dornetor.mod.entity.IronOreNodeEntity;
import com.dornetor.mod.entity.LogNodeEntity;
import com.dornetor.mod.farming.CropKind;
import com.dornetor.mod.farming.DishItem;
import com.dornetor.mod.farming.FarmingData;
import com.dornetor.mod.item.IronOreNodePlacerItem;
import com.dornetor.mod.item.LogNodePlacerItem;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Declares every item and creative tab of the mod through deferred registers, so no item is built
 * while the class loads; each supplier runs only when the registry event fires.
 */
public class FoxItems {

    /**
     * The namespace string must match the one used by the other registers and by the translation
     * keys, or ids such as "tomato" end up under a different namespace.
     */
    public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("foxdeathmod");
    /**
     * Tabs get their own register because creative tabs live in a separate registry from items;
     * both registers must be attached to the mod event bus for their entries to exist.
     */
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "foxdeathmod");

    // ── Spawners de bûches ────────────────────────────────────────────────────

    public static final DeferredItem<LogNodePlacerItem> LOG_PLACER_SMALL  = ITEMS.register("log_node_placer_small",
            () -> new LogNodePlacerItem(LogNodeEntity.Size.SMALL, new Item.Properties()));
    /**
     * Each log placer differs only by the size it passes in; the registry name suffix repeats that
     * size and must stay unique across all items.
     */
    public static final DeferredItem<LogNodePlacerItem> LOG_PLACER_MEDIUM = ITEMS.register("log_node_placer_medium",
            () -> new LogNodePlacerItem(LogNodeEntity.Size.MEDIUM, new Item.Properties()));
    public static final DeferredItem<LogNodePlacerItem> LOG_PLACER_LARGE  = ITEMS.register("log_node_placer_large",
            () -> new LogNodePlacerItem(LogNodeEntity.Size.LARGE, new Item.Properties()));

    // ── Agriculture ───────────────────────────────────────────────────────────

    public static final DeferredItem<Item> TOMATO = ITEMS.register("tomato",
            () -> new Item(new Item.Properties()
                    .food(new FoodProperties.Builder()
                            .nutrition(3).saturationModifier(0.5f).build())));

    // ── Autel de fusion ───────────────────────────────────────────────────────

    public static final DeferredItem<BlockItem> FUSION_ALTAR = ITEMS.register("fusion_altar",
            () -> new BlockItem(FoxBlocks.FUSION_ALTAR.get(), new Item.Properties()));

    // ── Table de cuisine ──────────────────────────────────────────────────────
 
    public static final DeferredItem<BlockItem> COOKING_TABLE = ITEMS.register("cooking_table",
            () -> new BlockItem(FoxBlocks.COOKING_TABLE.get(), new Item.Properties()));
 
    // ── Plats : ingrédients cuisinés ──────────────────────────────────────────
 
    public static final DeferredItem<Item> BRUSCHETTA = ITEMS.register("bruschetta",
            () -> new DishItem(new Item.Properties()
                    .food(new FoodProperties.Builder()
                            .nutrition(8).saturationModifier(0.9f).build()),
                    "Très nourrissante", false));

    /**
     * Nutrition 3 with saturation modifier 0.6 gives the same hunger as a tomato but slightly more
     * saturation.
     */
    public static final DeferredItem<Item> CARROT = ITEMS.register("carrot", () -> new Item(new Item.Properties()
        .food(new FoodProperties.Builder().nutrition(3).saturationModifier(0.6f).build())));
    
    /**
     * No food properties here, so this item cannot be eaten directly and only serves as an
     * ingredient.
     */
    public static final DeferredItem<Item> ANCIENT_WHEAT = ITEMS.register("ancient_wheat",
        () -> new Item(new Item.Properties()));
    
    /**
     * The lowest nutrition of the raw crops, 1 point with a 0.2 modifier.
     */
    public static final DeferredItem<Item> CHILI = ITEMS.register("chili", () -> new Item(new Item.Properties()
        .food(new FoodProperties.Builder().nutrition(1).saturationModifier(0.2f).build())));
    
    /**
     * Raw corn restores 3 points, while grilled corn below restores 6, so cooking doubles its
     * hunger value.
     */
    public static final DeferredItem<Item> CORN = ITEMS.register("corn",
        () -> new Item(new Item.Properties() .food(new FoodProperties.Builder()
        .nutrition(3) .saturationModifier(0.4f) .build())));
    
    /**
     * The modifier of 1.2 is the highest among these items; with nutrition 7 it gives the most
     * saturation per hunger point.
     */
    public static final DeferredItem<Item> ANCIENT_BREAD = ITEMS.register("ancient_bread", () -> new DishItem(new Item.Properties()
    .food(new FoodProperties.Builder().nutrition(7).saturationModifier(1.2f).build()), 
    "Rassasie longtemps", false));
 
    /**
     * The string and boolean passed to the dish item follow the same pattern as the other dishes;
     * the text is fixed French tooltip wording.
     */
    public static final DeferredItem<Item> GRILLED_CORN = ITEMS.register("grilled_corn",
        () -> new DishItem(new Item.Properties() .food(new FoodProperties.Builder()
        .nutrition(6) .saturationModifier(0.6f) .build()), "Simple et efficace", false));
 
    // ── Onglets créatifs ──────────────────────────────────────────────────────
 
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> AGRICULTURE_TAB =
            TABS.register("agriculture_tab", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.foxdeathmod.agriculture"))
                    .icon(() -> TOMATO.get().getDefaultInstance())
                    .displayItems((params, output) -> {
                        // Graines de chaque type, niveaux 1 à 5
                        for (CropKind kind : CropKind.values()) {
                            // Five seed stacks per crop kind, levels 1 to 5 inclusive, each with
                            // count 1; adding a level means raising this bound.
                            for (int lvl = 1; lvl <= 5; lvl++)
                                output.accept(FarmingData.seeds(kind, lvl, 1));
                        }
                        // Récoltes brutes
                        output.accept(TOMATO);
                        // The golden tomato is built as a stack from farming data rather than held
                        // as a registered field, so it is created fresh on each tab rebuild.
                        output.accept(FarmingData.goldenTomato(1));
                        output.accept(CARROT);
                        output.accept(ANCIENT_WHEAT);
                        output.accept(CHILI);
                        output.accept(MOONBERRY);
                        output.accept(CORN);
                        // Blocs
                        output.accept(FUSION_ALTAR);
                        // Blocks appear through their block items; the block itself must already
                        // be registered when this item supplier runs, because it calls get() on
                        // it.
                        output.accept(COOKING_TABLE);
                        // Plats
                        output.accept(TOMATO_SOUP);
                        output.accept(BRUSCHETTA);
                        output.accept(STUFFED_TOMATO);
                        output.accept(GOLDEN_SOUP);
                        output.accept(FARMER_STEW);
                        output.accept(CARROT_SOUP);
                        output.accept(ANCIENT_BREAD);
                        output.accept(CHILI_STEW);
                        output.accept(MOONBERRY_TART);
                        output.accept(GRILLED_CORN);
                    })
                    .build());
    
    /**
     * The tab id and its translation key differ only in the prefix; renaming one without the other
     * leaves the tab title untranslated.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> BUCHERONNAGE_TAB = TABS.register("bucheronnage_tab",
        () -> CreativeModeTab.builder().title(Component.translatable("itemGroup.foxdeathmod.bucheronnage"))
            .icon(() -> LOG_PLACER_MEDIUM.get().getDefaultInstance())
            .displayItems((params, output) -> {
            // Placers are listed small to large so the tab reads in size order; the medium one
            // also serves as the tab icon.
            output.accept(LOG_PLACER_SMALL);
            output.accept(LOG_PLACER_MEDIUM);
            output.accept(LOG_PLACER_LARGE); })
        .build());

    // ── Spawners de minerai ───────────────────────────────────────────────────

    public static final DeferredItem<IronOreNodePlacerItem> IRON_ORE_PLACER_SMALL  = ITEMS.register("iron_ore_node_placer_small",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.IRON, IronOreNodeEntity.Size.SMALL,  new Item.Properties()));
    /**
     * The iron placers come in three sizes, while the other surface ores start with a medium one
     * and get small and large variants further down.
     */
    public static final DeferredItem<IronOreNodePlacerItem> IRON_ORE_PLACER_MEDIUM = ITEMS.register("iron_ore_node_placer_medium",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.IRON, IronOreNodeEntity.Size.MEDIUM, new Item.Properties()));
    public static final DeferredItem<IronOreNodePlacerItem> IRON_ORE_PLACER_LARGE  = ITEMS.register("iron_ore_node_placer_large",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.IRON, IronOreNodeEntity.Size.LARGE,  new Item.Properties()));
    /**
     * The class name says iron, but the ore type argument picks the actual ore, so one placer
     * class serves every ore.
     */
    public static final DeferredItem<IronOreNodePlacerItem> GOLD_ORE_PLACER = ITEMS.register("gold_ore_node_placer",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.GOLD, IronOreNodeEntity.Size.MEDIUM,
                    new Item.Properties()));
    /**
     * Medium is the default size for each non-iron ore; its registry name has no size suffix,
     * unlike the small and large variants.
     */
    public static final DeferredItem<IronOreNodePlacerItem> COPPER_ORE_PLACER = ITEMS.register("copper_ore_node_placer",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.COPPER, IronOreNodeEntity.Size.MEDIUM,
                    new Item.Properties()));
    public static final DeferredItem<IronOreNodePlacerItem> COAL_ORE_PLACER = ITEMS.register("coal_ore_node_placer",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.COAL, IronOreNodeEntity.Size.MEDIUM,
                    new Item.Properties()));
    public static final DeferredItem<IronOreNodePlacerItem> REDSTONE_ORE_PLACER = ITEMS.register("redstone_ore_node_placer",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.REDSTONE, IronOreNodeEntity.Size.MEDIUM,
                    new Item.Properties()));
    public static final DeferredItem<IronOreNodePlacerItem> LAPIS_ORE_PLACER = ITEMS.register("lapis_ore_node_placer",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.LAPIS, IronOreNodeEntity.Size.MEDIUM,
                    new Item.Properties()));
    public static final DeferredItem<IronOreNodePlacerItem> DIAMOND_ORE_PLACER = ITEMS.register("diamond_ore_node_placer",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DIAMOND, IronOreNodeEntity.Size.MEDIUM,
                    new Item.Properties()));
    public static final DeferredItem<IronOreNodePlacerItem> EMERALD_ORE_PLACER = ITEMS.register("emerald_ore_node_placer",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.EMERALD, IronOreNodeEntity.Size.MEDIUM,
                    new Item.Properties()));

    // Tailles supplémentaires pour les autres types de minerai
    public static final DeferredItem<IronOreNodePlacerItem> GOLD_ORE_PLACER_SMALL = ITEMS.register("gold_ore_node_placer_small",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.GOLD, IronOreNodeEntity.Size.SMALL,
                    new Item.Properties()));
    /**
     * The small and large variants for the other ores keep the "_small" and "_large" suffix
     * pattern used by the iron ones.
     */
    public static final DeferredItem<IronOreNodePlacerItem> GOLD_ORE_PLACER_LARGE = ITEMS.register("gold_ore_node_placer_large",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.GOLD, IronOreNodeEntity.Size.LARGE,
                    new Item.Properties()));

    public static final DeferredItem<IronOreNodePlacerItem> COPPER_ORE_PLACER_SMALL = ITEMS.register("copper_ore_node_placer_small",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.COPPER, IronOreNodeEntity.Size.SMALL,
                    new Item.Properties()));
    public static final DeferredItem<IronOreNodePlacerItem> COPPER_ORE_PLACER_LARGE = ITEMS.register("copper_ore_node_placer_large",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.COPPER, IronOreNodeEntity.Size.LARGE,
                    new Item.Properties()));

    public static final DeferredItem<IronOreNodePlacerItem> COAL_ORE_PLACER_SMALL = ITEMS.register("coal_ore_node_placer_small",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.COAL, IronOreNodeEntity.Size.SMALL,
                    new Item.Properties()));
    public static final DeferredItem<IronOreNodePlacerItem> COAL_ORE_PLACER_LARGE = ITEMS.register("coal_ore_node_placer_large",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.COAL, IronOreNodeEntity.Size.LARGE,
                    new Item.Properties()));

    public static final DeferredItem<IronOreNodePlacerItem> REDSTONE_ORE_PLACER_SMALL = ITEMS.register("redstone_ore_node_placer_small",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.REDSTONE, IronOreNodeEntity.Size.SMALL,
                    new Item.Properties()));
    public static final DeferredItem<IronOreNodePlacerItem> REDSTONE_ORE_PLACER_LARGE = ITEMS.register("redstone_ore_node_placer_large",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.REDSTONE, IronOreNodeEntity.Size.LARGE,
                    new Item.Properties()));

    public static final DeferredItem<IronOreNodePlacerItem> LAPIS_ORE_PLACER_SMALL = ITEMS.register("lapis_ore_node_placer_small",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.LAPIS, IronOreNodeEntity.Size.SMALL,
                    new Item.Properties()));
    public static final DeferredItem<IronOreNodePlacerItem> LAPIS_ORE_PLACER_LARGE = ITEMS.register("lapis_ore_node_placer_large",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.LAPIS, IronOreNodeEntity.Size.LARGE,
                    new Item.Properties()));

    public static final DeferredItem<IronOreNodePlacerItem> DIAMOND_ORE_PLACER_SMALL = ITEMS.register("diamond_ore_node_placer_small",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DIAMOND, IronOreNodeEntity.Size.SMALL,
                    new Item.Properties()));
    public static final DeferredItem<IronOreNodePlacerItem> DIAMOND_ORE_PLACER_LARGE = ITEMS.register("diamond_ore_node_placer_large",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DIAMOND, IronOreNodeEntity.Size.LARGE,
                    new Item.Properties()));

    public static final DeferredItem<IronOreNodePlacerItem> EMERALD_ORE_PLACER_SMALL = ITEMS.register("emerald_ore_node_placer_small",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.EMERALD, IronOreNodeEntity.Size.SMALL,
                    new Item.Properties()));
    public static final DeferredItem<IronOreNodePlacerItem> EMERALD_ORE_PLACER_LARGE = ITEMS.register("emerald_ore_node_placer_large",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.EMERALD, IronOreNodeEntity.Size.LARGE,
                    new Item.Properties()));

    /**
     * Deepslate variants name every size explicitly, including medium, unlike the surface ores.
     */
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_IRON_ORE_PLACER_SMALL = ITEMS.register(
            "deepslate_iron_ore_node_placer_small",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_IRON, IronOreNodeEntity.Size.SMALL, new Item.Properties()));
    /**
     * The registry name is split onto its own line only for width; it must still match the model
     * and language entries.
     */
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_IRON_ORE_PLACER_MEDIUM = ITEMS.register(
            "deepslate_iron_ore_node_placer_medium",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_IRON, IronOreNodeEntity.Size.MEDIUM, new Item.Properties()));
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_IRON_ORE_PLACER_LARGE = ITEMS.register(
            "deepslate_iron_ore_node_placer_large",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_IRON, IronOreNodeEntity.Size.LARGE, new Item.Properties()));

    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_GOLD_ORE_PLACER_SMALL = ITEMS.register(
            "deepslate_gold_ore_node_placer_small",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_GOLD, IronOreNodeEntity.Size.SMALL, new Item.Properties()));
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_GOLD_ORE_PLACER_MEDIUM = ITEMS.register(
            "deepslate_gold_ore_node_placer_medium",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_GOLD, IronOreNodeEntity.Size.MEDIUM, new Item.Properties()));
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_GOLD_ORE_PLACER_LARGE = ITEMS.register(
            "deepslate_gold_ore_node_placer_large",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_GOLD, IronOreNodeEntity.Size.LARGE, new Item.Properties()));

    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_COPPER_ORE_PLACER_SMALL = ITEMS.register(
            "deepslate_copper_ore_node_placer_small",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_COPPER, IronOreNodeEntity.Size.SMALL, new Item.Properties()));
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_COPPER_ORE_PLACER_MEDIUM = ITEMS.register(
            "deepslate_copper_ore_node_placer_medium",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_COPPER, IronOreNodeEntity.Size.MEDIUM, new Item.Properties()));
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_COPPER_ORE_PLACER_LARGE = ITEMS.register(
            "deepslate_copper_ore_node_placer_large",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_COPPER, IronOreNodeEntity.Size.LARGE, new Item.Properties()));

    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_COAL_ORE_PLACER_SMALL = ITEMS.register(
            "deepslate_coal_ore_node_placer_small",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_COAL, IronOreNodeEntity.Size.SMALL, new Item.Properties()));
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_COAL_ORE_PLACER_MEDIUM = ITEMS.register(
            "deepslate_coal_ore_node_placer_medium",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_COAL, IronOreNodeEntity.Size.MEDIUM, new Item.Properties()));
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_COAL_ORE_PLACER_LARGE = ITEMS.register(
            "deepslate_coal_ore_node_placer_large",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_COAL, IronOreNodeEntity.Size.LARGE, new Item.Properties()));

    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_REDSTONE_ORE_PLACER_SMALL = ITEMS.register(
            "deepslate_redstone_ore_node_placer_small",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_REDSTONE, IronOreNodeEntity.Size.SMALL, new Item.Properties()));
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_REDSTONE_ORE_PLACER_MEDIUM = ITEMS.register(
            "deepslate_redstone_ore_node_placer_medium",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_REDSTONE, IronOreNodeEntity.Size.MEDIUM, new Item.Properties()));
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_REDSTONE_ORE_PLACER_LARGE = ITEMS.register(
            "deepslate_redstone_ore_node_placer_large",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_REDSTONE, IronOreNodeEntity.Size.LARGE, new Item.Properties()));

    /**
     * Deepslate lapis has a small variant here, registered like the other deepslate placers.
     */
    public static final DeferredItem<IronOreNodePlacerItem> DEEPSLATE_LAPIS_ORE_PLACER_SMALL = ITEMS.register(
            "deepslate_lapis_ore_node_placer_small",
            () -> new IronOreNodePlacerItem(IronOreNodeEntity.OreType.DEEPSLATE_LAPIS, IronOreNodeEntity.Size.SMALL, new Item.Properties()));

}
